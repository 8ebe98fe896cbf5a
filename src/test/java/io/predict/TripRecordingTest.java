/*
 * Robolectric tests that drive a simulated phone through a car trip and check what the trip
 * recorder, device-usage monitor, pause alarm, battery check and loggers produce. Before each
 * test, setUp creates a fresh Phone, empties the CSV data directory and installs a TripRecorder
 * listener that collects every reported trip with its crowd-worker flag. Most tests first call
 * depart(), which turns recording on and feeds vehicle activity and two GPS fixes until the
 * recorder reports a departure. Assertions then read started and stopped services, scheduled
 * alarms, the listener's lists and the CSV files in the data directory.
 */
package io.predict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.location.DetectedActivity;

import io.predict.sdk.detection.services.PIOMainService;
import io.predict.sdk.detection.services.PIOUtilService;
import io.predict.sdk.detection.services.testapp.PressureLoggerService;
import io.predict.sdk.detection.services.testapp.SensorLoggerService;
import io.predict.testapp.parktag.TripDetails;
import io.predict.testapp.parktag.TripRecorder;
import io.predict.testapp.parktag.TripRecorderInterface;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class TripRecordingTest {

    private Phone phone;
    /**
     * Directory that csv() reads from; setUp empties it so rows left by an earlier test can't
     * satisfy a later assertion.
     */
    private final File dir = new File(CsvRecorder.DATA_DIR);
    /**
     * Filled by the listener in call order; together with crowdWorkerFlags it stays index-aligned,
     * since each callback adds to both lists.
     */
    private final List<TripDetails> trips = new ArrayList<>();
    private final List<Boolean> crowdWorkerFlags = new ArrayList<>();
    /**
     * Value the listener returns from isCrowdWorker(); the battery test sets it to false before
     * departing.
     */
    private boolean crowdWorker = true;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        File[] old = dir.listFiles();
        // listFiles() returns null when the directory doesn't exist yet, and then there is nothing
        // to delete; only files directly inside it are removed.
        if (old != null) for (File file : old) file.delete();
        // TripRecorder is a singleton, so the listener is replaced in every test to bind it to
        // this instance's lists and crowdWorker field.
        TripRecorder.getInstance().setListener(new TripRecorderInterface() {
            @Override
            public void newTripLogged(TripDetails details, boolean isCrowdWorker) {
                trips.add(details);
                crowdWorkerFlags.add(isCrowdWorker);
            }

            @Override
            public boolean isCrowdWorker() {
                return crowdWorker;
            }
        });
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so the phone is closed after every test.
        phone.close();
    }

    private void battery(int percent) {
        // A sticky broadcast stays available to receivers registered later, so the level holds
        // until the next call; with scale 100, a level of 15 means 15 per cent.
        phone.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private Location fix(double latitude, double longitude, float bearing) {
        return phone.gps(latitude, longitude, 3f, bearing, System.currentTimeMillis());
    }

    private List<String> csv(String name) throws Exception {
        // Throws if the file was never written, which fails the calling test.
        return Files.readAllLines(new File(dir, name).toPath());
    }

    private List<String> servicesStarted() {
        // getNextStartedService removes each intent it returns, so this drains the queue: a later
        // call lists only services started since, in start order.
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(phone.app).getNextStartedService()) != null) names.add(intent.getComponent().getClassName());
        return names;
    }

    private List<String> servicesStopped() {
        // Drains the stopped-service queue the same way, so a later call sees only services
        // stopped since.
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(phone.app).getNextStoppedService()) != null) names.add(intent.getComponent().getClassName());
        return names;
    }

    /** Licence, trip recording on both sides, the SDK started with search, and a departure driven by the phone. */
    private void depart() throws Exception {
        phone.mainServiceRunning(true);
        SettingsStore settings = SettingsStore.getInstance(phone.app);
        settings.setValidApiKey(true);
        settings.setServerTripRecordingStatus(true);
        TripRecorder.getInstance().setTripRecordingStatus(phone.app, true);
        PredictIO.getInstance(phone.app).enableSearchingInPerimeter(true);
        PredictIO.getInstance(phone.app).start(null);
        // Runs the services that start() queued; this is done again after the activity reports,
        // which can queue more.
        phone.runStartedServices();
        for (int i = 0; i < 3; i++) phone.activity(DetectedActivity.IN_VEHICLE, 90);
        phone.runStartedServices();
        // The two fixes are 0.003 degrees of latitude apart, roughly 330 m due north (0.003 ×
        // about 111 km).
        fix(52.5200, 13.4000, 1);
        fix(52.5230, 13.4000, 1);
        assertTrue(BackgroundRecorder.getInstance().isDeparted());
    }

    @Test
    public void aTripIsRecordedWithItsDeviceUsageAndHandedToTheListener() throws Exception {
        depart();
        TripTracker tracker = TripTracker.getInstance();
        TripDetails details = BackgroundRecorder.getInstance().getTripDetails();
        assertEquals(tracker.getTripStartTime(), details.vacatedTimeStamp);
        assertEquals(52.52, details.vacatedLat, 1e-9);
        // battery() is not called in this test, so the 80 per cent is the level the phone starts
        // with.
        assertEquals(80f, details.vacatedBatteryLvl, 0);
        // Exactly these two services, in this order, and no others have been started up to this
        // point.
        assertEquals(List.of(SensorLoggerService.class.getName(), PressureLoggerService.class.getName()), servicesStarted());
        assertNotNull(phone.alarm(PIOUtilService.ACTION_TRIP_RECORDER_PAUSE));
        // The trip has to last: its start and the usage monitor's start are moved back by the test.
        tracker.setTripStartTime(System.currentTimeMillis() - 600000);
        // Starting the departure timer 180 s in the past is what makes analysisTimeSec at least
        // 180 when the trip ends.
        BackgroundRecorder.getInstance().getDepartureTimer().start(phone.app, System.currentTimeMillis() - 180000);

        // Each of the five broadcasts is sent once, which gives the counts of 1 checked later, and
        // each appears as its own row in the common CSV.
        for (String action : new String[] {Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT,
                Intent.ACTION_SCREEN_OFF, Intent.ACTION_POWER_CONNECTED, TelephonyManager.ACTION_PHONE_STATE_CHANGED}) {
            phone.app.sendBroadcast(new Intent(action));
        }
        // Delivers the queued broadcasts on the main looper before the call state changes.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);

        // Around a block until the SDK reports searching for parking.
        double latitude = 52.5230, longitude = 13.4000;
        // Each step adds 0.0003 × cos(bearing) to latitude and 0.0005 × sin(bearing) to longitude;
        // bearing 90 moves about 0.0005 east with almost no change in latitude. The loop stops
        // right after the fix during which searching began, so latitude holds that fix for the
        // check at 158.
        for (int bearing : new int[] {1, 90, 90, 180, 180, 270, 270, 1, 1, 90, 90}) {
            latitude += Math.cos(Math.toRadians(bearing)) * 0.0003;
            longitude += Math.sin(Math.toRadians(bearing)) * 0.0005;
            fix(latitude, longitude, bearing);
            if (details.searchingTimeStamp > 0) break;
        }
        // Waits up to 5 s for a request on the path "searching"; a null result means the SDK never
        // reported it.
        assertNotNull(phone.server.await("searching", 5000));
        assertEquals(latitude, details.searchingLat, 1e-9);
        assertEquals(80f, details.searchingBatteryLvl, 0);

        for (int i = 0; i < 3; i++) phone.activity(DetectedActivity.ON_FOOT, 90);
        // phone.alarm returns the intent of a scheduled alarm with that action, or null; running
        // the parking-confirmed alarm ends the trip.
        phone.run(phone.alarm(PIOUtilService.ACTION_PARKING_CONFIRMED));

        // The listener got exactly one trip, the same details object, and the crowd-worker flag
        // comes from the field's default of true.
        assertEquals(List.of(details), trips);
        assertEquals(List.of(true), crowdWorkerFlags);
        assertEquals(latitude, details.parkedLat, 1e-9);
        assertEquals(80f, details.parkedBatteryLvl, 0);
        UsageStats usage = details.deviceUsageData;
        assertTrue(usage.analysisTimeSec >= 180);
        assertEquals(1, usage.screenOnCount);
        assertEquals(1, usage.userPresenceCount);
        assertEquals(1, usage.screenOffCount);
        assertEquals(1, usage.powerConnectCount);
        // The trip CSV holds just the header and this trip's row.
        assertEquals(List.of(TripDetails.getHeader(","), details.toCSV(",", phone.app)), csv(CsvRecorder.TRIP_CSV));
        // Joining the lines lets each check find its row anywhere in the file, whatever the order
        // or the other rows.
        String events = String.join("\n", csv(CsvRecorder.COMMON_CSV));
        for (String row : new String[] {"tragga_event,vacated_parking,", "Screen,Status,On", "Device,Event,UserPresent",
                "Screen,Status,Off", "Power,Status,Connected", "PhoneCall,Status,Ringing",
                "tragga_event,looking_for_parking,", "tragga_event,vehicle_parked,"}) {
            assertTrue(row, events.contains(row));
        }
        // containsAll rather than equals, because other services may also have stopped.
        assertTrue(servicesStopped().containsAll(List.of(SensorLoggerService.class.getName(), PressureLoggerService.class.getName())));
        assertNull(phone.alarm(PIOUtilService.ACTION_TRIP_RECORDER_PAUSE));
    }

    @Test
    public void deviceUsageGoesToItsOwnFieldsAndColumns() {
        DeviceUsageMonitor monitor = new DeviceUsageMonitor();
        monitor.start(phone.app, 0);
        String[] actions = {Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON,
                Intent.ACTION_DOCK_EVENT, Intent.ACTION_CONFIGURATION_CHANGED, Intent.ACTION_CONFIGURATION_CHANGED};
        // Timestamps are 10000 × (i + 1): unlock at 10 s, screen off at 20 s, screen on at 30 s,
        // dock at 40 s, configuration changes at 50 and 60 s; finish() comes at 70 s.
        for (int i = 0; i < actions.length; i++) monitor.onIntentReceived(phone.app, new Intent(actions[i]), 10000 * (i + 1));
        UsageStats usage = new UsageStats();
        monitor.finish(phone.app, 70000, usage);

        // On from the unlock to screen-off; lit again but not unlocked adds nothing
        assertEquals(10, usage.userPresenceTime);
        assertEquals(1, usage.dockChangesCount);
        // Both configuration-change intents count as orientation changes, giving 2.
        assertEquals(2, usage.configChangesCountOrientation);
        List<String> header = List.of(UsageStats.csvHeader(",").split(","));
        // A limit of -1 keeps trailing empty fields, so the row has as many cells as the header
        // even when the last columns are empty.
        String[] row = usage.toCsvRow(",").split(",", -1);
        assertEquals(header.size(), row.length);
        assertEquals("1", row[header.indexOf("dock_changes_count")]);
        assertEquals("2", row[header.indexOf("config_changes_count_orientation")]);
    }

    @Test
    public void thePauseAlarmPausesTheRecorderOnlyOnceTheRecordingHasExpired() throws Exception {
        SettingsStore settings = SettingsStore.getInstance(phone.app);
        // Set before departing so that the pause alarm is scheduled about 120 s after departure;
        // the check allows 5 s of slack.
        settings.setTripRecordingMaxMillis(120000);
        depart();
        long departed = System.currentTimeMillis();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE));
        Intent pause = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Among all scheduled alarms, the pause alarm is recognised by the action of the
            // intent saved in its PendingIntent.
            if (PIOUtilService.ACTION_TRIP_RECORDER_PAUSE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                assertEquals(departed + 120000, alarm.triggerAtTime, 5000);
                pause = shadowOf(alarm.operation).getSavedIntent();
            }
        }
        // Drains earlier stops so that the next check sees only stops caused by the pause alarm.
        servicesStopped();

        // With the 120 s maximum the recording has not expired, so the alarm leaves the recorder
        // running and stops nothing.
        phone.run(pause);
        assertFalse(TripRecorder.getInstance().isPaused());
        assertTrue(servicesStopped().isEmpty());

        // The trip started 40 s before the departure, so a maximum of 30 s has run out.
        settings.setTripRecordingMaxMillis(30000);
        phone.run(pause);
        assertTrue(TripRecorder.getInstance().isPaused());
        assertEquals(List.of(SensorLoggerService.class.getName(), PressureLoggerService.class.getName()), servicesStopped());
        assertNull(phone.alarm(PIOUtilService.ACTION_TRIP_RECORDER_PAUSE));
        List<String> rows = csv(CsvRecorder.COMMON_CSV);
        // The pause is the last event written to the common CSV.
        assertTrue(rows.get(rows.size() - 1).endsWith(",trip_recorder,trip_recorder_paused,"));
    }

    @Test
    public void theMainServicesBatteryCheckPausesTheRecorderBelowTheMinimumLevel() throws Exception {
        crowdWorker = false;
        depart();
        TripRecorder.getInstance().setPauseTripRecordingOnMinBattery(phone.app, 20f);

        // A minute of main-looper time at the starting level of 80 per cent, above the 20 per cent
        // minimum, doesn't pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(TripRecorder.getInstance().isPaused());

        // 15 per cent is below the minimum, so the next minute of checks pauses the recorder and
        // stops active tracking.
        battery(15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(TripRecorder.getInstance().isPaused());
        assertFalse(ConfigChecker.isActivelyTracking(phone.app));
    }

    @Test
    public void aStoppedMainServiceLeavesNoBatteryCheckRunning() throws Exception {
        SettingsStore settings = SettingsStore.getInstance(phone.app);
        settings.setAutoDetectionEnabled(true);
        settings.setServerTripRecordingStatus(true);
        // With a departure timer running and the battery at 15, below the 20 per cent minimum, any
        // check left scheduled would pause the recorder within the two idle minutes.
        BackgroundRecorder.getInstance().getDepartureTimer().start(phone.app, System.currentTimeMillis());
        TripRecorder.getInstance().setPauseTripRecordingOnMinBattery(phone.app, 20f);
        battery(15);
        Service main = phone.run(new Intent(phone.app, PIOMainService.class));
        main.onStartCommand(null, 0, 2); // started twice, then stopped
        main.onDestroy();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(TripRecorder.getInstance().isPaused());
    }

    @Test
    public void theLoggersWriteSensorPressureGpsAndCellRowsWhileTheTripIsTracked() throws Exception {
        // Runs AsyncTask work inline, so each logger writes its row as soon as an event arrives.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SensorManager sensors = (SensorManager) phone.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(gyroscope);
        shadowOf(sensors).addSensor(barometer);
        depart();
        Intent intent;
        // Each service started by depart() is created and run here, and kept so it can be
        // destroyed later.
        List<Service> loggers = new ArrayList<>();
        while ((intent = shadowOf(phone.app).getNextStartedService()) != null) loggers.add(phone.run(intent));

        // The platform hands the listener one event object per sensor and overwrites its values,
        // here before the first row is written.
        List<Runnable> queued = new ArrayList<>();
        // Queues the tasks instead, so both gyroscope events are delivered before any row is
        // written.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        SensorEvent reading = SensorEventBuilder.newBuilder(gyroscope, new float[] {0.5f, 1.5f, 2.5f}).build();
        shadowOf(sensors).sendSensorEventToListeners(reading, gyroscope);
        // Rows 1 and 2 must read 0.5 and then 9.0, so the value has to be captured when the event
        // is delivered, not when the row is written.
        reading.values[0] = 9f;
        shadowOf(sensors).sendSensorEventToListeners(reading, gyroscope);
        queued.forEach(Runnable::run);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(barometer, new float[] {1013.25f}).build(), barometer);
        // This fix's coordinates must end the last GPS row.
        fix(52.5233, 13.4000, 1);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4711, 815);
        shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
        // After the loggers are destroyed, the second cell change must add no row: the cell CSV
        // keeps its header and one row.
        for (Service logger : loggers) logger.onDestroy();
        cell.setLacAndCid(4711, 816); // heard by no logger any more
        shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);

        List<String> rows = csv(SensorLoggerService.logFileName);
        // The header plus one row for each of the two gyroscope events.
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).startsWith("time,acceleration_x,"));
        assertTrue(rows.get(1), rows.get(1).endsWith(",,,,0.5,1.5,2.5,,,,,,,,,,,,,,,,,"));
        assertTrue(rows.get(2), rows.get(2).endsWith(",,,,9.0,1.5,2.5,,,,,,,,,,,,,,,,,"));
        assertTrue(csv(CsvRecorder.BAROMETER_CSV).get(1).endsWith(",1013.25"));
        List<String> gps = csv(CsvRecorder.GPS_CSV);
        assertTrue(gps.get(gps.size() - 1).endsWith(",52.5233,13.4,3.0,5.0,1.0"));
        List<String> cells = csv(CsvRecorder.CELL_TOWER_CSV);
        assertEquals(2, cells.size());
        assertTrue(cells.get(1), cells.get(1).contains(",android.telephony.gsm.GsmCellLocation,4711,815,"));
    }
}
