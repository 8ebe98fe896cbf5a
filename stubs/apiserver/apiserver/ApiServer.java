/*
 * Stand-in for the SDK's API server, which can't be had here: a small HTTP server on 127.0.0.1
 * (an ephemeral port). It is started by the example and the tests, never by the SDK.
 *
 * - The licence and configuration request (path "configuration") is always refused with 401
 *   {"error":"invalid api key"}: this is a licence server, and the licence is never granted.
 * - Every request, of any path, is kept in arrival order and printed as one line to System.out.
 * - "transport_mode_predictions" gets a prediction computed from the statistics it posts, by one
 *   rule (a stand-in for the server's model): peak = the largest absolute value of "max" and "min"
 *   over sensor_data keys acceleration_x, acceleration_y, acceleration_z (nulls ignored).
 *   No such number -> prediction {} (no flag: the SDK keeps its current mode);
 *   peak >= 2.0 m/s² -> non-car; otherwise -> car.
 * - Every other path is answered 200 with {}.
 */
package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public final class ApiServer {
    public static final class Received {
        public final String method, path, body;
        Received(String method, String path, String body) {
            this.method = method; this.path = path; this.body = body;
        }
    }

    private static final String PREFIX = "/v3/";
    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();

    private ApiServer(HttpServer server) {
        this.server = server;
    }

    /** Binds 127.0.0.1 on an ephemeral port and starts; its threads are daemons. */
    public static ApiServer start() throws IOException {
        ApiServer api = new ApiServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        api.server.createContext("/", api::handle);
        api.server.setExecutor(Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        }));
        api.server.start();
        return api;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public String predictionUrl() {
        return baseUrl() + "transport_mode_predictions";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Received> requests() {
        return new ArrayList<>(received);
    }

    public synchronized int count(String path) {
        int n = 0;
        for (Received r : received) if (r.path.equals(path)) n++;
        return n;
    }

    /** Waits until a request with this path exists and returns the last one so far; null on timeout. */
    public synchronized Received await(String path, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).path.equals(path)) return received.get(i);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            path = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path.replaceFirst("^/", "");
            synchronized (this) {
                received.add(new Received(ex.getRequestMethod(), path, body));
                notifyAll();
            }
            System.out.println("api stand-in: " + ex.getRequestMethod() + " " + path + " " + body);
            int status = 200;
            String answer = "{}";
            if (path.equals("configuration")) {
                status = 401;
                answer = "{\"error\":\"invalid api key\"}";
            } else if (path.equals("transport_mode_predictions")) {
                answer = "{\"transport_mode_prediction_response\":{\"prediction\":" + predict(body) + "}}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    /** The rule stated at the top of this file. */
    static String predict(String body) {
        double peak = -1;
        try {
            JsonObject data = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("sensor_data");
            for (String key : new String[] {"acceleration_x", "acceleration_y", "acceleration_z"}) {
                JsonElement stats = data == null ? null : data.get(key);
                if (stats == null || !stats.isJsonObject()) continue;
                for (String field : new String[] {"max", "min"}) {
                    JsonElement v = stats.getAsJsonObject().get(field);
                    if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                        peak = Math.max(peak, Math.abs(v.getAsDouble()));
                    }
                }
            }
        } catch (RuntimeException e) {
            return "{}";
        }
        if (peak < 0) return "{}";
        return peak >= 2.0 ? "{\"car\":0,\"non-car\":1,\"train\":0,\"non-train\":0}"
                : "{\"car\":1,\"non-car\":0,\"train\":0,\"non-train\":0}";
    }
}
