/*
 * Drives the trip-detection SDK end to end under Robolectric, through a simulated phone. Activity
 * readings, GPS fixes, cell changes and alarm intents go in. Each test then checks the tracking
 * state name, the ordered record of listener callbacks and local broadcasts, which alarms are
 * still scheduled, and the JSON bodies that phone.server received. setUp sends a proxy listener
 * and a receiver for every PredictIO `_EVENT` field into the shared `calls` list and `last` map,
 * so callbacks and broadcasts interleave in one order. The helpers build on each other: begin,
 * then depart, then stop, then alarm. A few tests call singletons such as TrackingStateMachine,
 * ParkingDetector and LocationClusterer directly, to pin down a single rule.
 */
package io.predict;

import static com.google.android.gms.location.DetectedActivity.IN_VEHICLE;
import static com.google.android.gms.location.DetectedActivity.ON_BICYCLE;
import static com.google.android.gms.location.DetectedActivity.ON_FOOT;
import static com.google.android.gms.location.DetectedActivity.STILL;
import static com.google.android.gms.location.DetectedActivity.TILTING;
import static com.google.android.gms.location.DetectedActivity.UNKNOWN;
import static io.predict.sdk.detection.services.PIOUtilService.ACTION_PARKING_CONFIRMED;
import static io.predict.sdk.detection.services.PIOUtilService.ACTION_PARKING_SUSPECTED_CONFIRMED;
import static io.predict.sdk.detection.services.PIOUtilService.ACTION_STATIONARY_CONFIRMED;
import static io.predict.sdk.detection.services.PIOUtilService.ACTION_USER_DEVICE_USAGE_CHECK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import apiserver.ApiServer;

import com.google.android.gms.location.ActivityRecognitionApi;
import com.google.android.gms.location.Geofence;

import io.predict.TripValidator.ValidationResult;
import io.predict.sdk.detection.services.PIOLocationService;
import io.predict.sdk.detection.services.PIOLocationService.SpeedCategory;
import io.predict.sdk.detection.services.PIOUtilService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

/**
 * The trip as the phone drives it: activity results, GPS fixes, cell changes and the SDK's alarms.
 * The SDK times trips with System.currentTimeMillis(), which Robolectric doesn't move: a trip that
 * must have lasted minutes has its start set back (stop(..., minutes)).
 */
@RunWith(RobolectricTestRunner.class)
public class TripPipelineTest {

    /**
     * Origin of most trips. One degree of latitude is about 111 km, so the 0.0005 steps used below
     * are about 55 m and 0.01 is about 1.1 km.
     */
    private static final double LAT = 52.5, LON = 13.4;
    /**
     * The checks a STILL stop schedules as alarms; an ON_FOOT stop leaves out the suspected one.
     */
    private static final String[] CHECKS = {ACTION_PARKING_CONFIRMED, ACTION_PARKING_SUSPECTED_CONFIRMED, ACTION_STATIONARY_CONFIRMED};
    /**
     * Built fresh in setUp and closed in tearDown, so no fixes, alarms or server requests carry
     * over between tests.
     */
    private Phone phone;
    /** Listener callbacks and local broadcasts in order, and the argument or extra each last came with. */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keyed by listener method name or broadcast action, so a later call with the same name
     * overwrites the earlier argument.
     */
    private final Map<String, Object> last = new ConcurrentHashMap<>();
    /**
     * Records every `_EVENT` broadcast in the same list as the listener calls, so a test can
     * assert that the callback comes before its broadcast.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            calls.add(intent.getAction());
            // Broadcasts carrying a location use the "Location" extra; all others are read as a
            // trip segment, so `last` holds either a Location or a PIOTripSegment.
            last.put(intent.getAction(), intent.getParcelableExtra(intent.hasExtra("Location") ? "Location" : "PIOTripSegment"));
        }
    };

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // Marks the API key valid before PredictIO is configured or started.
        SettingsStore.getInstance(phone.app).setValidApiKey(true);
        // A dynamic proxy implements PredictIOListener. Each invoked method appends its name and
        // stores its first argument, so no listener method has to be written out by hand.
        PredictIO.getInstance(phone.app).setListener((PredictIOListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PredictIOListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    last.put(method.getName(), args[0]);
                    return null;
                }));
        IntentFilter filter = new IntentFilter();
        // Reads the static value (get(null)) of each public PredictIO field whose name ends in
        // `_EVENT`, so newly added events are heard without editing the filter.
        for (Field event : PredictIO.class.getFields()) if (event.getName().endsWith("_EVENT")) filter.addAction((String) event.get(null));
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregisters before closing the phone, whose `app` the receiver was registered on.
        LocalBroadcastManager.getInstance(phone.app).unregisterReceiver(receiver);
        phone.close();
    }

    private void start(boolean search) throws Exception {
        // The search flag is set before start(), so the session starts with the chosen mode.
        PredictIO.getInstance(phone.app).enableSearchingInPerimeter(search);
        PredictIO.getInstance(phone.app).start(null);
        // Runs the services that start() launched; otherwise they would only be queued in the
        // shadow application.
        phone.runStartedServices();
    }

    private void readings(int type) {
        // Three confident readings in a row: consensusOfReadings shows that three consecutive
        // counted readings are what move IDLE to VACATED_UNCONFIRMED.
        for (int i = 0; i < 3; i++) phone.activity(type, 90);
    }

    /** A GPS fix a second after the last (the stand-in passes fixes at the request's interval), heading as given. */
    private Location fix(double lat, double lon, float speed, float bearing) {
        // Stamps the fix with the current wall clock, which Robolectric holds still.
        return phone.gps(lat, lon, speed, bearing, System.currentTimeMillis());
    }

    private Location fix(double lat, float speed) {
        // Due north, on the origin's meridian.
        return fix(lat, LON, speed, 0f);
    }

    /** Three vehicle readings and the location service they start. */
    private void begin() {
        readings(IN_VEHICLE);
        // Runs the location service the readings started, so the following fixes reach the SDK.
        phone.runStartedServices();
    }

    /** A departure: 111 m driven north. */
    private void depart(double lat) {
        begin();
        // Fixes at lat, lat+0.0005 and lat+0.001 at 10 m/s. The third is 111 m from the first,
        // which the first test shows is the point where departure is confirmed.
        for (int i = 0; i < 3; i++) fix(lat + i * 0.0005, 10f);
    }

    /** The trip, begun minutes ago (0: just now), stops: three readings of the type and the fix where it ends. */
    private Location stop(int type, double lat, long minutes) {
        // Moves the recorded start back by minutes × 60000 ms, e.g. 10 gives 600000 ms. With 0 the
        // trip counts as just begun, which is how tripsTooShort gets LESS_TIME_TRAVELLED.
        if (minutes > 0) TripTracker.getInstance().setTripStartTime(System.currentTimeMillis() - minutes * 60000);
        readings(type);
        // Runs whatever services the stop readings started before the final fix, at speed 0,
        // arrives.
        phone.runStartedServices();
        return fix(lat, 0f);
    }

    private void alarm(String action) {
        // phone.alarm returns the scheduled intent for the action, or null when none is scheduled.
        // Running it and then draining the main looper delivers whatever the check posts.
        phone.run(phone.alarm(action));
        later(0);
    }

    /** Lets the phone's clock run on by that many seconds, running what falls due on the main looper. */
    private static void later(long seconds) {
        // Advances the main looper's clock and runs the tasks that fall due, such as the end of a
        // GPS window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void assertAt(double latitude, Location location) {
        // 1e-9 degrees is well under a millimetre, so the latitude must be the same fix.
        assertEquals(latitude, location.getLatitude(), 1e-9);
    }

    private String state() {
        return TrackingStateMachine.getInstance().getStateName();
    }

    /** The body of the n-th report to that path at the stand-in. */
    private JSONObject report(String path, int n) throws Exception {
        // Reports arrive asynchronously, so this waits for at least n matching requests, with the
        // path as the failure message.
        assertTrue(path, phone.until(() -> phone.server.count(path) >= n, 10000));
        List<String> bodies = new ArrayList<>();
        // Matches on the path suffix and keeps arrival order, so n counts from 1 among requests to
        // that path only.
        for (ApiServer.Received request : phone.server.requests()) if (request.path.endsWith(path)) bodies.add(request.body);
        return new JSONObject(bodies.get(n - 1));
    }

    private PIOTripSegment segment(String name) {
        // Null when no call of that name has been recorded.
        return (PIOTripSegment) last.get(name);
    }

    @Test
    public void departureAfterMovingOver100mIsReported() throws Exception {
        start(false);
        // Three vehicle readings alone reach VACATED_UNCONFIRMED; no fix has been given yet.
        readings(IN_VEHICLE);
        assertEquals("VACATED_UNCONFIRMED", state());
        // The service is taken and run by hand, instead of through begin(), so its action can be
        // checked.
        Intent locationService = shadowOf(phone.app).getNextStartedService();
        assertEquals(PIOLocationService.STARTING_POINT_ACTION, locationService.getAction());
        phone.run(locationService);
        fix(LAT, 10f);
        fix(LAT + 0.0005, 10f);
        // Two fixes 55 m apart are not enough.
        assertFalse(calls.contains("departed"));
        Location moved = fix(LAT + 0.001, 10f);

        assertEquals("VACATED_CONFIRMED", state());
        // One didUpdateLocation per fix, and the departure only after the third; the listener call
        // comes before its broadcast.
        assertEquals(List.of("didUpdateLocation", "didUpdateLocation", "didUpdateLocation", "departed", PredictIO.DEPARTED_EVENT), calls);
        assertEquals(moved, last.get("didUpdateLocation"));
        // The departure is placed at the first fix, not at the one that confirmed it.
        assertAt(LAT, segment("departed").departureLocation);
        // Listener and broadcast carry the same trip UUID.
        assertEquals(segment("departed").UUID, segment(PredictIO.DEPARTED_EVENT).UUID);
        JSONObject report = report("departed", 1);
        assertEquals(LAT, report.getJSONObject("start_location").getDouble("latitude"), 1e-9);
        // The reported start time is the segment's departureTime in milliseconds.
        assertEquals(segment("departed").departureTime.getTime(), report.getLong("trip_start_time"));
    }

    @Test
    public void departureAcceptance() throws Exception {
        start(false);
        // Six slow fixes within 6 m: back to idle when the GPS window ends, nothing reported
        begin();
        // The span is 0.00005° latitude, about 5.6 m, at 0.5 m/s, so the fixes read as standing
        // still.
        for (int i = 0; i < 6; i++) fix(LAT + i * 0.00001, 0.5f);
        // Sixty seconds closes the GPS window that begin() opened.
        later(60);
        assertEquals("IDLE", state());
        assertFalse(calls.contains("departed"));
        // Two fixes: the end of the window accepts the departure
        begin();
        // About 11 m apart at 3 m/s: two fixes are too few to judge the movement.
        fix(LAT, 3f);
        fix(LAT + 0.0001, 3f);
        assertEquals("VACATED_UNCONFIRMED", state());
        later(60);
        assertEquals("VACATED_CONFIRMED", state());
        assertTrue(calls.containsAll(List.of("departed", PredictIO.DEPARTED_EVENT)));
        report("departed", 1);
        // Exactly one report, although the state changed by the window closing rather than by
        // distance.
        assertEquals(1, phone.server.count("departed"));
    }

    @Test
    public void aStateEnteredAgainJudgesOnlyItsOwnFixes() {
        TrackingStateMachine machine = TrackingStateMachine.getInstance();
        // The start location is set directly, since no service runs in this test.
        TripTracker.getInstance().setStartLocation(Phone.location(LAT, LON, 0f, 0f, 0));
        for (int visit = 0; visit < 2; visit++) {
            // Entering IDLE and then VACATED_UNCONFIRMED on each pass makes the second visit a
            // fresh entry of the same state.
            machine.setState(phone.app, TrackingStateMachine.STATE_IDLE, false);
            machine.setState(phone.app, TrackingStateMachine.STATE_VACATED_UNCONFIRMED, false);
            // Six slow fixes within 6 m, then two: too few to judge, so the departure is accepted
            for (int i = 0; i < (visit == 0 ? 6 : 2); i++) {
                // Fixes go straight into the state machine; the other arguments are left null.
                machine.onLocation(phone.app, null, Phone.location(LAT + i * 0.00001, LON, 0.5f, 0f, 0), null, null);
            }
        }
        // Judged on the second visit's two fixes only. Confirmation shows the first visit's six
        // slow fixes were not carried over, since those alone led back to IDLE in
        // departureAcceptance.
        machine.notifyStateEntered(phone.app);
        assertEquals("VACATED_CONFIRMED", state());
    }

    @Test
    public void consensusOfReadings() throws Exception {
        start(false);
        phone.activity(ON_BICYCLE, 90);
        phone.activity(UNKNOWN, 45, ON_BICYCLE, 40);   // a confident UNKNOWN counts and breaks the run
        phone.activity(ON_BICYCLE, 90);
        phone.activity(ON_BICYCLE, 90);
        // Only two ON_BICYCLE readings follow the confident UNKNOWN, so no consensus yet.
        assertEquals("IDLE", state());
        phone.activity(TILTING, 90);                   // ignored
        phone.activity(UNKNOWN, 30, ON_BICYCLE, 25);   // a doubtful UNKNOWN gives way to the second
        // The TILTING reading neither counts nor breaks the run, and the doubtful UNKNOWN counts
        // as ON_BICYCLE, making the third.
        assertEquals("VACATED_UNCONFIRMED", state());
    }

    @Test
    public void withSearchOnTheGpsIntervalFollowsTheSpeed() throws Exception {
        start(true);
        begin();
        LocationManager locationManager = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        // Speeds in km/h, each paired with the GPS interval in ms it should set; 30 km/h after 130
        // checks that the interval also shortens.
        float[] kmh = {10, 50, 110, 130, 30};
        long[] interval = {500, 10000, 30000, 60000, 5000};
        for (int i = 0; i < kmh.length; i++) {
            // A minute passes before each fix.
            later(60);
            // Converts to m/s, e.g. 50/3.6 ≈ 13.9. Each fix is a further 0.01° (about 1.1 km)
            // north.
            Location location = fix(LAT + i * 0.01, kmh[i] / 3.6f);
            assertEquals(location, last.get("didUpdateLocation"));
            List<android.location.LocationRequest> requests = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER);
            // Exactly one GPS request: a new speed replaces the request rather than adding a
            // second one.
            assertEquals(1, requests.size());
            assertEquals(interval[i], requests.get(0).getIntervalMillis());
        }
        // The bounds are upper limits
        assertEquals(SpeedCategory.Parking, SpeedCategory.fromSpeed(24.9));
        assertEquals(SpeedCategory.SmallStreet, SpeedCategory.fromSpeed(25));
        assertEquals(SpeedCategory.CollectorRoad, SpeedCategory.fromSpeed(60));
        assertEquals(SpeedCategory.Freeway, SpeedCategory.fromSpeed(120));
    }

    @Test
    public void searchingInPerimeterAfterTurnsAroundABlock() throws Exception {
        start(true);
        begin();
        // At 15 km/h, a fix each 25 m: a straight leg north-east, then a turn of 90° every 100 m
        double lat = LAT, lon = LON, step = 0.00016;
        Location turn = null;
        for (int leg = 0; leg < 6; leg++) {
            // Legs head 45, 135, 225, 315, 45, 135: four right turns of 90° and then one more.
            int bearing = 45 + 90 * (leg % 4);
            for (int i = 0; i < 4; i++) {
                // Northward only on the 45° and 315° legs.
                lat += bearing == 45 || bearing == 315 ? step : -step;
                // Dividing by cos(lat) makes the longitude step cover the same metres as the
                // latitude step.
                lon += (bearing < 180 ? step : -step) / Math.cos(Math.toRadians(lat));
                // 4.2 m/s is about 15 km/h.
                Location location = fix(lat, lon, 4.2f, bearing);
                // The first fix of each leg is the one just after the turn; the last leg's first
                // fix is where searching should be reported.
                if (i == 0) turn = location;
            }
            // The score passes 100 at the fifth turn, once
            assertEquals(leg == 5 ? 1 : 0, calls.stream().filter("searchingInPerimeter"::equals).count());
        }
        assertEquals(turn, last.get("searchingInPerimeter"));
        assertAt(turn.getLatitude(), (Location) last.get(PredictIO.SEARCHING_PARKING_EVENT));
        JSONObject report = report("searching", 1);
        assertEquals(turn.getLatitude(), report.getJSONObject("location").getDouble("latitude"), 1e-9);
        // The start location is the first fix, one step north of LAT, because begin() gave none
        // earlier.
        assertEquals(LAT + step, report.getJSONObject("start_location").getDouble("latitude"), 1e-9);
    }

    @Test
    public void turnsAddUpAcrossNorth() {
        TripTracker.getInstance(); // a new TripTracker resets the detector, so it exists first
        ParkingDetector detector = ParkingDetector.getInstance();
        // Three fixes heading 320°, then turns of 35°, 54° and 62° to the right that pass north
        float[] bearings = {320, 320, 320, 355, 25, 55};
        for (int i = 0; i < bearings.length; i++) {
            // The passes from 355° to 25° and from 25° to 55° cross north. The candidate is only
            // set if these count as turns to the right, not as a swing of about 330° to the left.
            detector.evaluateLocation(Phone.location(LAT + i * 0.0003, LON, 10f, bearings[i], System.currentTimeMillis()));
        }
        // A non-zero candidate start means the turns were counted.
        assertTrue(detector.getCandidateStart() > 0);
    }

    @Test
    public void parkingHistoryClustersCenterOnTheirPointsAndLeaveThemAsTheyWere() {
        Queue<GeoPoint> history = new LinkedList<>();
        // Three points 0.001° (about 111 m) apart on one meridian.
        for (int i = 0; i < 3; i++) history.add(new GeoPoint(LAT + i * 0.001, LON, 0, 5f));
        LocationCluster cluster = LocationClusterer.cluster(history).get(0);
        // The center is the middle point, LAT + 0.001, which is their mean.
        assertEquals(LAT + 0.001, cluster.getCenterLatLng().latitude, 1e-9);
        // The head of the queue still reads LAT, so clustering did not move or remove the
        // history's points.
        assertEquals(LAT, history.peek().getLatitude(), 1e-9);
    }

    @Test
    public void stopSchedulesTheChecksAndDrivingAgainCancelsThem() throws Exception {
        start(false);
        depart(LAT);
        // A ten-minute trip ending 1.1 km north on STILL readings.
        stop(STILL, LAT + 0.01, 10);
        assertEquals("PARKED_UNCONFIRMED", state());
        // All three checks are scheduled as alarms.
        for (String check : CHECKS) assertTrue(check, phone.alarm(check) != null);
        // Driving again confirms the trip and removes every pending check.
        readings(IN_VEHICLE);
        assertEquals("VACATED_CONFIRMED", state());
        for (String check : CHECKS) assertNull(check, phone.alarm(check));
        // On foot: no suspected check
        readings(ON_FOOT);
        assertEquals("PARKED_UNCONFIRMED", state());
        assertTrue(phone.alarm(ACTION_PARKING_CONFIRMED) != null && phone.alarm(ACTION_STATIONARY_CONFIRMED) != null);
        assertNull(phone.alarm(ACTION_PARKING_SUSPECTED_CONFIRMED));
    }

    @Test
    public void suspectedArrival() throws Exception {
        start(false);
        depart(LAT);
        stop(STILL, LAT + 0.01, 10);
        // Clears the record so only what the alarm causes is compared.
        calls.clear();
        alarm(ACTION_PARKING_SUSPECTED_CONFIRMED);
        assertEquals(List.of("suspectedArrival", PredictIO.SUSPECTED_ARRIVAL_EVENT), calls);
        assertAt(LAT + 0.01, segment("suspectedArrival").arrivalLocation);
        // A suspected arrival reports without leaving PARKED_UNCONFIRMED.
        assertEquals("PARKED_UNCONFIRMED", state());
    }

    @Test
    public void arrivalAfterALongTripThenStationary() throws Exception {
        start(false);
        depart(LAT);
        Location end = stop(STILL, LAT + 0.01, 10);
        calls.clear();
        // Confirms the parking for the ten-minute, 1.1 km trip.
        alarm(ACTION_PARKING_CONFIRMED);

        assertEquals(List.of("arrived", PredictIO.ARRIVED_EVENT), calls);
        PIOTripSegment arrived = segment("arrived");
        assertAt(end.getLatitude(), arrived.arrivalLocation);
        assertAt(LAT, arrived.departureLocation);
        assertEquals(arrived.UUID, segment(PredictIO.ARRIVED_EVENT).UUID);
        assertEquals(end.getLatitude(), report("arrived", 1).getJSONObject("end_location").getDouble("latitude"), 1e-9);
        // The arrival point is added to parking history.
        assertEquals(end.getLatitude(), ParkingHistory.getInstance(phone.app).last().getLatitude(), 1e-9);
        // It also becomes one familiar-visit cluster in settings.
        assertEquals(1, ZoneManager.deserializeClusters(SettingsStore.getInstance(phone.app).getFamiliarVisit()).size());
        // After arrival the machine is back at IDLE, ready for the next trip.
        assertEquals("IDLE", state());

        // Then the stationary check (the trip stopped on STILL readings)
        alarm(ACTION_STATIONARY_CONFIRMED);
        // The stationary event refers to the trip just arrived, by UUID.
        assertEquals(arrived.UUID, segment("beingStationaryAfterArrival").UUID);
        assertTrue(segment("beingStationaryAfterArrival").stationaryAfterArrival);
        assertEquals(arrived.UUID, segment(PredictIO.BEING_STATIONARY_AFTER_ARRIVAL_EVENT).UUID);
    }

    @Test
    public void tripsTooShortOrTooNearAreCanceledWithTheReason() throws Exception {
        start(false);
        // Just begun, 1.1 km; ten minutes, 56 m
        double[] ends = {0.01, 0.0005};
        ValidationResult[] reasons = {ValidationResult.LESS_TIME_TRAVELLED, ValidationResult.LESS_DISTANCE_COVERED};
        for (int trip = 0; trip < 2; trip++) {
            calls.clear();
            // Each trip starts a further degree of latitude north.
            depart(LAT + trip);
            stop(ON_FOOT, LAT + trip + ends[trip], trip * 10);
            alarm(ACTION_PARKING_CONFIRMED);
            // Only the last two calls are compared, since the departure is recorded earlier in the
            // list.
            assertEquals(List.of("canceledDeparture", PredictIO.CANCELED_DEPARTURE_EVENT), calls.subList(calls.size() - 2, calls.size()));
            assertEquals(segment("canceledDeparture").UUID, segment(PredictIO.CANCELED_DEPARTURE_EVENT).UUID);
            // The n-th cancellation report belongs to the n-th trip.
            assertEquals(reasons[trip].describe(), report("departure_canceled", trip + 1).getString("reason"));
            assertEquals("IDLE", state());
        }
        // Neither trip was reported as an arrival.
        assertEquals(0, phone.server.count("arrived"));
    }

    @Test
    public void phoneUseWhileDrivingCancelsTheTrip() throws Exception {
        // Device usage checking is on before start.
        SettingsStore.getInstance(phone.app).setDeviceUsageEnabled(true);
        SensorManager sensors = (SensorManager) phone.app.getSystemService(Context.SENSOR_SERVICE);
        // An orientation sensor is registered so the check has a sensor to listen to.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        start(false);
        depart(LAT);
        // Each check takes one pitch reading: two of three have the phone held up (-20° to -80°)
        for (float pitch : new float[]{-45f, -5f, -60f}) {
            // The alarm starts one check; the event that follows supplies its reading, pitch in
            // values[1].
            alarm(ACTION_USER_DEVICE_USAGE_CHECK);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(orientation).setValues(new float[]{0f, pitch, 0f}).build());
        }
        stop(STILL, LAT + 0.01, 10);
        // The stop removes the pending usage check.
        assertNull(phone.alarm(ACTION_USER_DEVICE_USAGE_CHECK));
        alarm(ACTION_PARKING_CONFIRMED);
        assertTrue(calls.contains("canceledDeparture"));
        assertFalse(calls.contains("arrived"));
        assertEquals(ValidationResult.DEVICE_USAGE_EXCEEDED.describe(), report("departure_canceled", 1).getString("reason"));
    }

    /** Sets the default time zone so that the phone's clock reads half past the given hour. */
    private static void localTime(int hour) {
        // The offset is (target time of day − now) mod one day. Adding a day and taking the
        // remainder again makes Java's negative remainder non-negative. For example, if now is
        // 08:00 UTC into the day and the hour is 22, the target 22:30 gives 14.5 h.
        long day = 86400000L, offset = ((hour * 3600000L + 1800000L - System.currentTimeMillis()) % day + day) % day;
        // Offsets of half a day or more are taken a day back, e.g. 14.5 h becomes −9.5 h, so the
        // zone stays within twelve hours either side.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset >= day / 2 ? offset - day : offset), "phone"));
    }

    /** A trip of ten minutes from 2 km south to the given place. */
    private void tripTo(double lat) {
        // 0.02° south is about 2.2 km.
        depart(lat - 0.02);
        stop(STILL, lat, 10);
        alarm(ACTION_PARKING_CONFIRMED);
    }

    @Test
    public void fiveArrivalsAtOnePlaceMakeAHomeOrWorkZone() throws Exception {
        // The default time zone is JVM-wide, so it is saved here and restored in finally.
        TimeZone timeZone = TimeZone.getDefault();
        PredictIO predictIO = PredictIO.getInstance(phone.app);
        try {
            start(false);
            double home = LAT, work = LAT + 0.1;
            // 22:30 local time, so these arrivals form the home zone.
            localTime(22);
            for (int i = 0; i < 5; i++) {
                // No home zone exists before the fifth arrival.
                assertNull(predictIO.getHomeZone());
                tripTo(home);
            }
            assertEquals(PIOZone.PIOZoneType.HOME, predictIO.getHomeZone().zoneType);
            assertEquals(home, predictIO.getHomeZone().center.latitude, 1e-9);
            assertEquals(150, predictIO.getHomeZone().radius);
            assertNull(predictIO.getWorkZone());

            // 10:30 local time, so these arrivals form the work zone; the home zone must survive
            // them.
            localTime(10);
            for (int i = 0; i < 5; i++) tripTo(work);
            assertEquals(PIOZone.PIOZoneType.WORK, predictIO.getWorkZone().zoneType);
            assertEquals(work, predictIO.getWorkZone().center.latitude, 1e-9);
            assertEquals(home, predictIO.getHomeZone().center.latitude, 1e-9);

            // A trip beginning 560 m from the last parking begins at the parking
            depart(work + 0.005);
            // The 0.005° offset is about 556 m.
            assertAt(work, segment("departed").departureLocation);
            assertEquals(PIOZone.PIOZoneType.WORK, segment("departed").departureZone.zoneType);
            // Clearing the zone history removes both zones.
            predictIO.clearZoneHistory();
            assertTrue(predictIO.getHomeZone() == null && predictIO.getWorkZone() == null);
        } finally {
            TimeZone.setDefault(timeZone);
        }
    }

    @Test
    public void farFixAtANewCellHoursLaterIsAirplaneTravel() throws Exception {
        // Coarse location is granted so the cell location can be read.
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Wifi is connected, which the trip-event report further down waits for.
        shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TelephonyManager telephony = (TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE);
        start(false);
        // Fix times start three hours back, so a fix may be dated up to half an hour ahead of the
        // clock.
        long hour = 3600000L, t = System.currentTimeMillis() - 3 * hour;
        // Each new cell takes one fix: 55 km in an hour; 520 km in an hour (airplane); 600 km in half an hour
        double[][] fixes = {{LAT, LON, t}, {LAT + 0.5, LON, t + hour}, {48.35, 11.78, t + 2 * hour}, {53.63, 10.0, t + 2.5 * hour}};
        for (int cell = 0; cell < fixes.length; cell++) {
            GsmCellLocation cellLocation = new GsmCellLocation();
            // A new cell id on each pass, so every fix belongs to a new cell.
            cellLocation.setLacAndCid(1, cell);
            shadowOf(telephony).setCellLocation(cellLocation);
            // Lets the phone notice the cell change before the fix arrives.
            later(2);
            phone.gps(fixes[cell][0], fixes[cell][1], 0f, 0f, (long) fixes[cell][2]);
            // The flight is reported only once the third fix (520 km in an hour) arrives, and not
            // again for the fourth.
            assertEquals(cell < 2 ? 0 : 1, calls.stream().filter("traveledByAirplane"::equals).count());
        }
        assertTrue(calls.contains(PredictIO.TRAVELED_BY_AIRPLANE_EVENT));
        PIOTripSegment flight = segment("traveledByAirplane");
        // The flight runs from the second fix to the third.
        assertAt(LAT + 0.5, flight.departureLocation);
        assertAt(48.35, flight.arrivalLocation);
        // On wifi, 5 s later, the trip event
        later(5);
        JSONObject report = report("trip_events", 1);
        assertEquals("airplane", report.getString("type"));
        assertEquals(flight.UUID, report.getJSONObject("trip").getString("uuid"));
    }

    @Test
    public void geofenceEventRestartsTheSession() throws Exception {
        // A geofence exit for the request id "parking".
        Intent event = new Intent(phone.app, PIOUtilService.class).setAction(PIOUtilService.ACTION_GEOFENCE)
                .putExtra("gms.geofence.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putStringArrayListExtra("gms.geofence.request_ids", new ArrayList<>(List.of("parking")));
        // Two vehicle readings, one short of consensus.
        phone.activity(IN_VEHICLE, 90);
        phone.activity(IN_VEHICLE, 90);
        // An event with an error is dropped
        phone.run(new Intent(event).putExtra("gms.geofence.error", 1000));
        later(0);
        // The errored event stopped no trip and registered no activity recognition.
        assertFalse(TripTracker.getInstance().isStopped());
        assertNull(ActivityRecognitionApi.getPendingIntent());

        // Taken before the event, so the new trip start time can be bounded from below.
        long before = System.currentTimeMillis();
        phone.run(event);
        later(0);
        assertTrue(TripTracker.getInstance().isStopped());
        assertTrue(TripTracker.getInstance().getTripStartTime() >= before);
        // Activity recognition is requested again, through the util service.
        assertEquals(PIOUtilService.ACTION_ACTIVITY_RECOGNITION, shadowOf(ActivityRecognitionApi.getPendingIntent()).getSavedIntent().getAction());
        // The readings so far were cleared: one more makes no consensus
        phone.activity(IN_VEHICLE, 90);
        assertEquals("IDLE", state());
    }
}
