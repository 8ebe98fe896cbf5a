/*
 * Sends the SDK's trip, battery and app events to the API server as JSON POST requests. Each
 * public method turns its arguments into key/value pairs, and body() adds device_id and
 * custom_params to them. send() prefixes the path with the base URL from SettingsStore, and post()
 * puts an uncached StringRequest on one shared queue. Only fetchConfiguration and
 * requestTransportMode pass a listener, so the other reports' answers are ignored and their errors
 * are only logged. The instance is a lazily created singleton holding the application context.
 */
package io.predict;

import android.content.Context;
import android.location.Location;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.gson.Gson;

import io.predict.sdk.detection.services.PIOComService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Client of the SDK's API server. Every report and request is a JSON POST through the SDK's own
 * request code (RequestQueueFactory, StringRequest) to a URL read from the settings. Each body
 * carries the device id and the custom parameters; answers reach the listener on the main thread.
 */
public class AppRecreationReporter {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AppRecreationReporter instance;

    private final Context appContext;
    private final RequestQueue queue;

    private AppRecreationReporter(Context context) {
        // The application context is kept rather than the caller's, because the singleton outlives
        // any one activity or service.
        appContext = context.getApplicationContext();
        // A single queue serves every request this instance sends.
        queue = RequestQueueFactory.newRequestQueue(appContext);
    }

    /**
     * Synchronized so that two first callers cannot create two instances with two queues; the
     * context passed on later calls is ignored.
     */
    public static synchronized AppRecreationReporter getInstance(Context context) {
        if (instance == null) {
            instance = new AppRecreationReporter(context);
        }
        return instance;
    }

    /**
     * A null start gives a null location object, and org.json's put drops a key whose value is
     * null, so start_location is then left out of the body.
     */
    public void reportDeparture(Location start, long tripStartTime, String transportLabel) {
        send("departed", body("start_location", location(start), "trip_start_time", tripStartTime,
                "transportation_mode", transportLabel), null);
    }

    public void reportTransportMode(PIOTripSegment segment) {
        send("transport_mode", body("trip", segment(segment)), null);
    }

    public void reportSearching(Location start, Location current, long tripStartTime) {
        send("searching", body("start_location", location(start), "location", location(current),
                "trip_start_time", tripStartTime), null);
    }

    /**
     * reason must not be null, since describe() is called on it directly.
     */
    public void reportCanceledDeparture(TripValidator.ValidationResult reason, Location start, Location end,
                                        long startTime, long endTime) {
        send("departure_canceled", body("reason", reason.describe(), "start_location", location(start),
                "end_location", location(end), "trip_start_time", startTime, "trip_end_time", endTime), null);
    }

    public void reportArrival(Location start, Location end, long startTime, long endTime, String transportLabel) {
        send("arrived", body("start_location", location(start), "end_location", location(end),
                "trip_start_time", startTime, "trip_end_time", endTime, "transportation_mode", transportLabel), null);
    }

    public void reportAppRecreated(long secondsSinceLastActive, String lastSeenActivity) {
        send("app_recreated", body("seconds_since_last_active", secondsSinceLastActive,
                "last_seen_activity", lastSeenActivity), null);
    }

    public void sendTripEvent(PIOTripSegment segment, String type) {
        send("trip_events", body("type", type, "trip", segment(segment)), null);
    }

    public void sendBatteryStats(BatteryStats stats) {
        try {
            // Gson writes the stats' fields as a JSON string, which is parsed back so that
            // battery_stats nests as an object rather than a quoted string; a parse failure skips
            // the send.
            send("battery_stats", body("battery_stats", new JSONObject(new Gson().toJson(stats))), null);
        } catch (JSONException e) {
            DataLogger.logException(e);
        }
    }

    /**
     * Asks PIOComService for the licence check again, which fetches the configuration.
     */
    public void refresh() {
        // Starts the service action; it does not contact the server itself.
        PIOComService.startAction(appContext, PIOComService.ACTION_LICENSE_CHECK);
    }

    /**
     * The licence check: the server answers with the configuration, or refuses the key.
     */
    public void fetchConfiguration(TransportModeResponseListener listener) {
        send("configuration", body("sdk_version", PredictIO.SDK_VERSION), listener);
    }

    public void requestTransportMode(JSONObject sensorData, TransportModeResponseListener listener) {
        String url = SettingsStore.getInstance(appContext).getString(
                SettingsStore.TRANSPORT_MODE_PREDICTION_SERVICE_URL_KEY, apiUrl("transport_mode_predictions"));
        post(url, body("sensor_data", sensorData), listener);
    }

    private String apiUrl(String path) {
        // Plain concatenation, so the base URL must end with the separator the path needs.
        return SettingsStore.getInstance(appContext).getString(SettingsStore.API_BASE_URL_KEY,
                SettingsStore.DEFAULT_API_BASE_URL) + path;
    }

    private void send(String path, JSONObject body, TransportModeResponseListener listener) {
        post(apiUrl(path), body, listener);
    }

    private void post(String url, final JSONObject body, final TransportModeResponseListener listener) {
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Reports that have no listener drop the answer here.
                    if (listener == null) return;
                    try {
                        listener.onResponseSuccess(new JSONObject(response));
                    } catch (JSONException e) {
                        // A body that is not a JSON object counts as a failure with status -1.
                        listener.onResponseFailure(-1, e.getMessage());
                    }
                },
                error -> {
                    // Every error is logged, whether or not a listener waits.
                    DataLogger.logException(error);
                    if (listener != null) {
                        // -1 stands for no HTTP answer at all, e.g. a timeout or no connection;
                        // String.valueOf turns a null message into "null".
                        listener.onResponseFailure(error.networkResponse == null ? -1 : error.networkResponse.statusCode,
                                String.valueOf(error.getMessage()));
                    }
                }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // Encoded as UTF-8 to match the charset declared in the content type above.
                return body.toString().getBytes(StandardCharsets.UTF_8);
            }
        };
        // POST answers are events, not resources, so none are kept for reuse.
        request.setShouldCache(false);
        queue.add(request);
    }

    /**
     * The caller's pairs go in first; a caller key named device_id or custom_params would be
     * overwritten here.
     */
    private JSONObject body(Object... keysAndValues) {
        JSONObject json = json(keysAndValues);
        try {
            json.put("device_id", PredictUtils.getDeviceId(appContext));
            json.put("custom_params", new JSONObject(TripTracker.getInstance().getCustomParams(appContext)));
        } catch (JSONException e) {
            DataLogger.logException(e);
        }
        return json;
    }

    /**
     * Expects an even number of arguments, each key a String; a JSONException such as one from a
     * non-finite double is logged, and the remaining pairs are dropped.
     */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            DataLogger.logException(e);
        }
        return json;
    }

    private static JSONObject location(Location location) {
        // Null yields null, which put then omits from the enclosing object.
        if (location == null) return null;
        return json("latitude", location.getLatitude(), "longitude", location.getLongitude(),
                "accuracy", location.getAccuracy(), "time", location.getTime());
    }

    /**
     * segment must not be null; a null transportationMode becomes the string "null", and null
     * times or locations are omitted.
     */
    private static JSONObject segment(PIOTripSegment segment) {
        return json("uuid", segment.UUID, "departure_time", time(segment.departureTime),
                "departure_location", location(segment.departureLocation), "arrival_time", time(segment.arrivalTime),
                "arrival_location", location(segment.arrivalLocation),
                "transportation_mode", String.valueOf(segment.transportationMode));
    }

    /**
     * Epoch milliseconds, or null when the date is unset.
     */
    private static Long time(Date date) {
        return date == null ? null : date.getTime();
    }

    /**
     * Answer of a request that the caller waits for: the server's JSON, or the HTTP status (-1
     * without one) and a message.
     */
    public interface TransportModeResponseListener {
        void onResponseSuccess(JSONObject response);

        void onResponseFailure(int statusCode, String details);
    }
}
