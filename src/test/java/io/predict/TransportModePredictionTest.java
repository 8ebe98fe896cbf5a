/*
 * Tests transport-mode prediction end to end under Robolectric. A confirmed departure starts a
 * recording of the sensors enabled in the settings, and after RECORDING_SECONDS their summary is
 * posted to transport_mode_predictions. The answer becomes a TransportationMode that reaches both
 * AppListener and the local DETECTED_TRANSPORTATION_MODE_EVENT broadcast, which fill detected and
 * broadcast. Other tests cover how the prediction flags map to modes, what ends a recording, the
 * StatsCollector figures sent for each key and ActivityMode labels. Time passes only when the main
 * looper is idled, so endRecording moves it on by exactly the recording length.
 */
package io.predict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.DetectedActivity;

import com.sun.net.httpserver.HttpServer;

import io.predict.sdk.detection.services.PIOMainService;
import io.predict.sdk.detection.services.PIOUtilService;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class TransportModePredictionTest {
    /**
     * Written into the settings as the recording length; endRecording idles the main looper for
     * this many seconds to end a recording.
     */
    private static final int RECORDING_SECONDS = 30;
    private Phone phone;
    private ShadowSensorManager sensors;
    private final List<PIOTripSegment> detected = new ArrayList<>();
    private final List<PIOTripSegment> broadcast = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        PredictIO.getInstance(phone.app).setListener(new AppListener());
        sensors = shadowOf((SensorManager) phone.app.getSystemService(Context.SENSOR_SERVICE));
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The segment travels under the "PIOTripSegment" extra.
                broadcast.add(intent.getParcelableExtra("PIOTripSegment"));
            }
        }, new IntentFilter(PredictIO.DETECTED_TRANSPORTATION_MODE_EVENT));
    }

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void departureRecordsEnabledSensorsAndReportsThePredictedMode() throws Exception {
        Sensor acceleration = sensor(Sensor.TYPE_LINEAR_ACCELERATION, "acceleration");
        Sensor pressure = sensor(Sensor.TYPE_PRESSURE, "pressure");
        Sensor gyroscope = sensor(Sensor.TYPE_GYROSCOPE, null); // present but not enabled: not recorded
        depart(acceleration, pressure);
        // Sent while only the enabled sensors are listened to, so rotation_x must be missing from
        // the upload.
        event(gyroscope, 1f, 1f, 1f);

        // The x values 0.5, -3.0 and 1.0 give max 1.0, min -3.0 and a sample_count of 3.
        event(acceleration, 0.5f, 0.1f, 0.2f);
        event(acceleration, -3.0f, 0.3f, 0.2f);
        event(acceleration, 1.0f, 0.2f, 0.2f);
        event(pressure, 1013f);
        // Nothing is posted before the recording length has passed.
        assertTrue(phone.server.requests().stream().noneMatch(r -> r.path.equals("transport_mode_predictions")));
        endRecording();

        // sensor_data holds one summary object for each axis or sensor key.
        JSONObject data = new JSONObject(phone.server.await("transport_mode_predictions", 5000).body).getJSONObject("sensor_data");
        JSONObject x = data.getJSONObject("acceleration_x");
        assertEquals(1.0, x.getDouble("max"), 1e-6);
        assertEquals(-3.0, x.getDouble("min"), 1e-6);
        assertEquals(3, x.getInt("sample_count"));
        assertEquals(1013.0, data.getJSONObject("pressure").getDouble("mean"), 1e-3);
        assertFalse(data.has("rotation_x"));
        // Once the recording ends, every sensor listener is unregistered.
        assertTrue(sensors.getListeners().isEmpty());

        // peak |acceleration| 3.0 >= 2.0: the stand-in predicts non-car
        assertTrue(phone.until(() -> phone.server.count("transport_mode") > 0, 5000));
        // The same mode must reach the listener, the local broadcast and the server's
        // transport_mode request.
        assertEquals(TransportationMode.NON_CAR, detected.get(0).transportationMode);
        assertEquals(TransportationMode.NON_CAR, broadcast.get(0).transportationMode);
        assertEquals("NON_CAR", new JSONObject(phone.server.await("transport_mode", 0).body)
                .getJSONObject("trip").getString("transportation_mode"));
        // The tracker keeps the mode as ActivityMode.NON_CAR and marks the trip notified.
        assertEquals(ActivityMode.NON_CAR, TripTracker.getInstance().getActivityType());
        assertTrue(TripTracker.getInstance().isNotified());
    }

    @Test
    public void bicycleReadingsDuringTheTripMakeTheDetectedModeBicycle() throws Exception {
        Sensor acceleration = sensor(Sensor.TYPE_LINEAR_ACCELERATION, "acceleration");
        depart(acceleration);
        // Bicycle confidences of 70 and 50 average to 60.
        phone.activity(DetectedActivity.ON_BICYCLE, 70, DetectedActivity.IN_VEHICLE, 20);
        phone.activity(DetectedActivity.ON_BICYCLE, 50, DetectedActivity.IN_VEHICLE, 40);
        event(acceleration, 0.5f, 0.1f, 0.2f);
        endRecording();

        assertTrue(phone.until(() -> !detected.isEmpty(), 5000));
        // the stand-in predicts car (peak 0.5), the bicycle average (60 %) overrides it
        assertEquals(TransportationMode.BICYCLE, detected.get(0).transportationMode);
        assertEquals(TransportationMode.BICYCLE, broadcast.get(0).transportationMode);
        // the notified flag follows the prediction, taken before the bicycle override
        assertFalse(TripTracker.getInstance().isNotified());
    }

    @Test
    public void tripEndStopsTheRecording() throws Exception {
        depart(sensor(Sensor.TYPE_LINEAR_ACCELERATION, "acceleration"));
        // on foot after a short trip: the parking check cancels the departure, which ends the trip
        for (int i = 0; i < 3; i++) phone.activity(DetectedActivity.ON_FOOT, 90);
        // Runs the services queued by the readings, then a fix close to the start and the
        // parking-confirmed alarm, which together cancel the departure.
        phone.runStartedServices();
        phone.idle();
        phone.gps(52.5021, 13.4, 0f, 0f, System.currentTimeMillis());
        phone.run(phone.alarm(PIOUtilService.ACTION_PARKING_CONFIRMED));
        shadowOf(Looper.getMainLooper()).idle(); // delivers the local stop broadcast
        assertNotNull(phone.server.await("departure_canceled", 5000));
        // The recording stopped along with the trip, so no listeners remain.
        assertTrue(sensors.getListeners().isEmpty());

        endRecording();
        phone.idle();
        // Letting the recording length pass afterwards must post nothing and detect nothing.
        assertEquals(0, phone.server.count("transport_mode_predictions"));
        assertTrue(detected.isEmpty());
    }

    @Test
    public void aStopOrTheServicesEndStopsEveryRecording() {
        sensor(Sensor.TYPE_LINEAR_ACCELERATION, "acceleration");
        // Prediction is on and the main service runs, but there is no departure: only record()
        // starts recordings here.
        SettingsStore.getInstance(phone.app).setBoolean("server_transport_mode_prediction_enabled", true);
        Service main = phone.run(new Intent(phone.app, PIOMainService.class));
        List<SensorEventListener> first = record(List.of());
        // The second start must replace the listeners, so record waits for a set that differs from
        // first.
        record(first); // a second start before the stop
        // One stop must end the recordings from both starts.
        ConfigChecker.stopTransportModePrediction(phone.app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sensors.getListeners().isEmpty());

        record(List.of());
        // Destroying the main service also ends a running recording.
        main.onDestroy();
        assertTrue(sensors.getListeners().isEmpty());
    }

    /** Sends the start broadcast; returns the listeners once they differ from those given. */
    private List<SensorEventListener> record(List<SensorEventListener> before) {
        ConfigChecker.startTransportModePrediction(phone.app, ParkingStates.ParkingState.VACATED);
        // Comparing with before tells a new listener set apart from one still left over from an
        // earlier start.
        assertTrue(phone.until(() -> !sensors.getListeners().isEmpty() && !sensors.getListeners().equals(before), 5000));
        return new ArrayList<>(sensors.getListeners());
    }

    @Test
    public void predictionFlagsAreReadInOrderAndFailuresLeaveTheModeUndetermined() throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        // Port 0 lets the system pick a free port; every request gets the JSON held in answer,
        // with status 200.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = answer.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            SettingsStore settings = SettingsStore.getInstance(phone.app);
            settings.setString(SettingsStore.TRANSPORT_MODE_PREDICTION_SERVICE_URL_KEY,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/predict");
            PIOMainService service = (PIOMainService) phone.run(new Intent(phone.app, PIOMainService.class));
            // The first flag equal to 1, read in the order car, non-car, train, non-train, sets
            // the mode, e.g. all four at 1 gives CAR. With no flag at 1 the previous case's
            // NON_TRAIN stays. Only CAR leaves the trip not notified.
            Object[][] cases = {
                    {"{\"car\":1,\"non-car\":1,\"train\":1,\"non-train\":1}", TransportationMode.CAR, false},
                    {"{\"car\":0,\"non-car\":1,\"train\":1,\"non-train\":1}", TransportationMode.NON_CAR, true},
                    {"{\"car\":0,\"non-car\":0,\"train\":1,\"non-train\":1}", TransportationMode.TRAIN, true},
                    {"{\"non-train\":1}", TransportationMode.NON_TRAIN, true},
                    {"{\"car\":0}", TransportationMode.NON_TRAIN, true}, // no flag set: the mode is kept
                    {null, TransportationMode.UNDETERMINED, true}}; // no prediction in the answer
            for (Object[] c : cases) {
                // A null case sends "{}", an answer with no prediction at all.
                answer.set(c[0] == null ? "{}" : "{\"transport_mode_prediction_response\":{\"prediction\":" + c[0] + "}}");
                detected.clear();
                service.onDataReady(ParkingStates.ParkingState.VACATED, new JSONObject());
                assertTrue(phone.until(() -> !detected.isEmpty(), 5000));
                // The failure message names the case's flags.
                assertEquals(String.valueOf(c[0]), c[1], detected.get(0).transportationMode);
                assertEquals(c[1], TripTracker.getInstance().getActivityType().toTransportationMode());
                assertEquals(c[2], TripTracker.getInstance().isNotified());
            }

            // An error answer (the stand-in refuses the configuration path): UNDETERMINED, no event.
            settings.setString(SettingsStore.TRANSPORT_MODE_PREDICTION_SERVICE_URL_KEY, phone.server.baseUrl() + "configuration");
            // Setting CAR first means the later switch to UNDETERMINED can only come from the
            // failed call.
            TripTracker.getInstance().setActivityType(ActivityMode.CAR);
            detected.clear();
            service.onDataReady(ParkingStates.ParkingState.VACATED, new JSONObject());
            assertTrue(phone.until(() -> TripTracker.getInstance().getActivityType() == ActivityMode.UNDETERMINED, 10000));
            // Idling after the switch lets any pending event arrive; none may.
            phone.idle();
            assertTrue(detected.isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statisticsOfEachKey() throws Exception {
        StatsCollector collector = new StatsCollector();
        // Sorted, these are 1, 2, 3, 4: the mean is 2.5 and the median is the mean of 2 and 3. A
        // percentile p sits at rank 3p, e.g. 25% at rank 0.75 gives 1 + 0.75 × (2 − 1) = 1.75, and
        // 75% at rank 2.25 gives 3.25.
        for (double v : new double[] {4, 1, 3, 2}) collector.addValue("even", v);
        // Sorted 1, 3, 5: 25% at rank 0.5 gives 1 + 0.5 × 2 = 2, and 75% at rank 1.5 gives 4.
        for (double v : new double[] {5, 1, 3}) collector.addValue("odd", v);
        collector.addValue("odd", null);
        collector.addValue("none", null);
        JSONObject json = collector.toJson();

        JSONObject even = json.getJSONObject("even");
        assertEquals(4, even.getDouble("max"), 1e-9);
        assertEquals(1, even.getDouble("min"), 1e-9);
        assertEquals(2.5, even.getDouble("mean"), 1e-9);
        assertEquals(1.75, even.getDouble("25%"), 1e-9); // linear between the closest ranks
        assertEquals(2.5, even.getDouble("50%"), 1e-9);
        assertEquals(3.25, even.getDouble("75%"), 1e-9);
        assertEquals(2.5, even.getDouble("median"), 1e-9); // mean of the two middle values
        assertEquals(4, even.getInt("sample_count"));

        JSONObject odd = json.getJSONObject("odd"); // a null value is not a sample
        assertEquals(3, odd.getDouble("median"), 1e-9);
        assertEquals(2, odd.getDouble("25%"), 1e-9);
        assertEquals(4, odd.getDouble("75%"), 1e-9);
        assertEquals(3, odd.getDouble("mean"), 1e-9);
        assertEquals(3, odd.getInt("sample_count"));

        collector.addValue("one", 7.0); // a single sample is each of its percentiles
        JSONObject one = collector.toJson().getJSONObject("one");
        assertEquals(7, one.getDouble("25%"), 1e-9);
        assertEquals(7, one.getDouble("75%"), 1e-9);

        JSONObject none = json.getJSONObject("none"); // only nulls: the key stays, its aggregates are null
        assertTrue(none.isNull("max") && none.isNull("min") && none.isNull("mean") && none.isNull("median"));
        assertEquals(0, none.getInt("sample_count"));
    }

    @Test
    public void aRecordingStartedAgainRunsOnTheSameController() throws Exception {
        SettingsStore.getInstance(phone.app).setInt("server_transport_mode_prediction_recording_length_seconds", RECORDING_SECONDS);
        PIOMainService service = (PIOMainService) phone.run(new Intent(phone.app, PIOMainService.class));
        SensorController controller = new SensorController(phone.app);
        // The same controller is started twice with the same arguments; the recording must still
        // end after RECORDING_SECONDS and post its upload.
        controller.start(ParkingStates.ParkingState.VACATED, service, 0, 1);
        controller.start(ParkingStates.ParkingState.VACATED, service, 0, 1);
        phone.idle();
        endRecording();
        assertNotNull(phone.server.await("transport_mode_predictions", 5000));
    }

    @Test
    public void modesAreFoundByTheirLabels() {
        // Each label leads back to its own mode, so no two modes can share a label.
        for (ActivityMode mode : ActivityMode.values()) assertEquals(mode, ActivityMode.fromLabel(mode.getLabel()));
    }

    /** Adds the sensor to the phone; with a key, enables it in the settings (as the configuration would). */
    private Sensor sensor(int type, String key) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        if (key != null) {
            // The key is built from the given name, e.g. "acceleration" gives
            // server_transport_mode_prediction_acceleration_enabled.
            SettingsStore.getInstance(phone.app).setBoolean("server_transport_mode_prediction_" + key + "_enabled", true);
        }
        return sensor;
    }

    private void event(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    /**
     * Behind the licence, prediction on: three IN_VEHICLE readings and fixes over 100 m confirm the
     * departure; returns once the recording listens to each sensor given.
     */
    private void depart(Sensor... recorded) throws Exception {
        SettingsStore settings = SettingsStore.getInstance(phone.app);
        // With a valid key, start() goes straight to the main service; prediction is switched on
        // with RECORDING_SECONDS as its length.
        settings.setValidApiKey(true);
        settings.setBoolean("server_transport_mode_prediction_enabled", true);
        settings.setInt("server_transport_mode_prediction_recording_length_seconds", RECORDING_SECONDS);
        PredictIO.getInstance(phone.app).start(null);
        phone.runStartedServices();
        for (int i = 0; i < 3; i++) phone.activity(DetectedActivity.IN_VEHICLE, 90);
        phone.runStartedServices();
        phone.idle();
        long now = System.currentTimeMillis();
        // The two fixes are 0.002° of latitude apart, about 222 m, and one second apart; idling
        // one second between them lets the first fix be handled before the second.
        phone.gps(52.5, 13.4, 12f, 0f, now);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        phone.gps(52.502, 13.4, 12f, 0f, now + 1000);
        // The departure must be confirmed before the test waits for the recording.
        assertEquals("VACATED_CONFIRMED", TrackingStateMachine.getInstance().getStateName());
        // Waits until each given sensor has at least one registered listener.
        assertTrue(phone.until(() -> Arrays.stream(recorded).allMatch(
                sensor -> sensors.getListeners().stream().anyMatch(l -> sensors.hasListener(l, sensor))), 5000));
    }

    private void endRecording() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(RECORDING_SECONDS));
    }

    /**
     * Only detectedTransportationMode records anything; the other callbacks are ignored.
     */
    private class AppListener implements PredictIOListener {
        @Override public void detectedTransportationMode(PIOTripSegment segment) { detected.add(segment); }
        @Override public void searchingInPerimeter(Location location) { }
        @Override public void canceledDeparture(PIOTripSegment segment) { }
        @Override public void suspectedArrival(PIOTripSegment segment) { }
        @Override public void arrived(PIOTripSegment segment) { }
        @Override public void beingStationaryAfterArrival(PIOTripSegment segment) { }
        @Override public void departed(PIOTripSegment segment) { }
        @Override public void traveledByAirplane(PIOTripSegment segment) { }
        @Override public void didUpdateLocation(Location location) { }
    }
}
