/*
 * Drives the SDK's reactions to Android system events under Robolectric: boot, package
 * replacement, location providers, airplane mode, power, stamina-mode and screen broadcasts, and
 * cell location changes. Most tests first call tracking(), which starts PredictIO with a valid key
 * and consumes the main-service start, so that later checks through started() and
 * mainServiceStopped() only see what the event itself caused. phone.mainServiceRunning sets
 * whether PIOMainService counts as running, and that decides whether an event starts it again.
 * tearDown puts Build.BRAND back because the stamina tests overwrite that static field.
 */
package io.predict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.location.ActivityRecognitionApi;

import io.predict.sdk.detection.receivers.PIOReceiver;
import io.predict.sdk.detection.receivers.ScreenOnOffReceiver;
import io.predict.sdk.detection.services.PIOComService;
import io.predict.sdk.detection.services.PIOMainService;
import io.predict.sdk.detection.services.PIOUtilService;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** What Android sends the SDK: PIOReceiver's broadcasts, the Sony stamina screen events, cell changes. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

    /**
     * What started() returns for the main service: its short class name followed by a null action,
     * since the SDK starts it with no action.
     */
    private static final String MAIN = "PIOMainService null";

    private Phone phone;
    private SettingsStore settings;
    /**
     * Read when the test instance is built, before any test body runs, so tearDown can restore the
     * value that sonyWithStaminaCheck replaces.
     */
    private final String brand = Build.BRAND;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        settings = SettingsStore.getInstance(phone.app);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        phone.close();
    }

    /** The next service the SDK started, as "Class action", or null. */
    private String started() {
        Intent intent = shadowOf(phone.app).getNextStartedService();
        // The regex is greedy and removes everything up to the last dot, e.g.
        // "io.predict.sdk.detection.services.PIOMainService" becomes "PIOMainService". Each call
        // takes one intent off the queue, so repeated calls walk through the starts in order.
        return intent == null ? null : intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + intent.getAction();
    }

    /** True when the SDK stopped PIOMainService since the last look. */
    private boolean mainServiceStopped() {
        Intent intent;
        boolean stopped = false;
        // Drains the whole stopped queue, so the next call only sees stops made after this one; |=
        // keeps the result true once PIOMainService has appeared among the others.
        while ((intent = shadowOf(phone.app).getNextStoppedService()) != null) {
            stopped |= intent.getComponent().getClassName().equals(PIOMainService.class.getName());
        }
        return stopped;
    }


    /** Started with a valid key; the main service runs and the start's traces are consumed. */
    private void tracking() throws Exception {
        settings.setValidApiKey(true);
        // With the valid key set above, the first service started is the main service, as the
        // assertion below requires; a null activation listener is accepted.
        PredictIO.getInstance(phone.app).start(null);
        phone.idle();
        assertEquals(MAIN, started());
        phone.mainServiceRunning(true);
    }

    private void send(Intent intent) {
        phone.app.sendBroadcast(intent);
        // Idling after each broadcast lets the receiver run and queue its service starts before
        // the test looks at them.
        phone.idle();
    }

    private void airplaneMode(boolean on) {
        // The global setting and the "state" extra are set to the same value, so the receiver sees
        // one airplane state whichever of the two it reads.
        Settings.Global.putInt(phone.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
    }

    @Test
    public void bootCompletedResetsTheTrackerAndResumes() throws Exception {
        tracking();
        // The trip is marked stopped and the service reported down, so the boot broadcast has a
        // tracker to reset and a service to start.
        TripTracker.getInstance().markStopped();
        phone.mainServiceRunning(false);

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertFalse(TripTracker.getInstance().isStopped());
        assertEquals(MAIN, started());
        // After boot the licence check is re-armed between one and two minutes ahead, well short
        // of the twelve hours used after a refused check.
        long licence = phone.alarmIn(PIOComService.ACTION_LICENSE_CHECK);
        assertTrue(licence > 60000 && licence <= 120000);
    }

    @Test
    public void packageReplacedResumesOnlyForOwnPackage() throws Exception {
        tracking();
        // Robolectric registers the manifest's receiver with its actions only (no data scheme), so
        // this broadcast, which carries data, is addressed to the receiver.
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED).setClass(phone.app, PIOReceiver.class);
        // Replacing another package must start nothing; only the app's own package name resumes
        // tracking.
        send(replaced.setData(Uri.parse("package:com.other.app")));
        assertNull(started());

        send(replaced.setData(Uri.parse("package:" + phone.app.getPackageName())));
        assertEquals(MAIN, started());
    }

    @Test
    public void locationProvidersChangedFollowsGpsWithAutoDetectionOn() throws Exception {
        tracking();
        phone.setGps(false); // Android sends PROVIDERS_CHANGED
        phone.idle();
        // With auto detection on, turning GPS off stops the main service.
        assertTrue(mainServiceStopped());

        phone.mainServiceRunning(false);
        phone.setGps(true);
        phone.idle();
        assertEquals(MAIN, started());

        PredictIO.getInstance(phone.app).stop(); // auto detection off: GPS changes are only logged
        // Clears the stops caused by stop() itself, so the next call only reflects the GPS change.
        mainServiceStopped();
        // Reported running, so a stop would show up if the receiver still acted on GPS being
        // turned off.
        phone.mainServiceRunning(true);
        phone.setGps(false);
        phone.idle();
        assertFalse(mainServiceStopped());
        phone.mainServiceRunning(false);
        phone.setGps(true);
        phone.idle();
        assertNull(started());
    }

    @Test
    public void airplaneModeOnPausesOffResumes() throws Exception {
        tracking();
        airplaneMode(true);
        assertTrue(mainServiceStopped());
        // Pausing for airplane mode also removes the activity recognition updates, leaving no
        // pending intent.
        assertNull(ActivityRecognitionApi.getPendingIntent());

        phone.mainServiceRunning(false);
        airplaneMode(false);
        assertEquals(MAIN, started());
        // Resuming requests activity recognition again at 3000 ms, the same interval the cell test
        // sees before a cell change.
        assertEquals(3000L, ActivityRecognitionApi.getIntervalMillis());
    }

    @Test
    public void powerConnectedOrDisconnectedStoresTheChargingTime() throws Exception {
        for (String action : new String[] {Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED}) {
            // Zeroing first shows that each broadcast writes a fresh timestamp: if the old 0 were
            // kept, the >= before check would fail.
            settings.setLastChargingTimeStamp(0);
            long before = System.currentTimeMillis();
            send(new Intent(action));
            assertTrue(settings.getLastChargingTimeStamp() >= before);
        }
    }

    @Test
    public void sonyStaminaSettingChangedStartsTrackingIfNotRunning() throws Exception {
        tracking();
        Intent changed = new Intent("com.sonymobile.SUPER_STAMINA_SETTING_CHANGED");
        send(changed);
        // The main service is still reported running, so the stamina broadcast starts nothing.
        assertNull(started());

        phone.mainServiceRunning(false);
        send(changed);
        assertEquals(MAIN, started());
    }

    private void sonyWithStaminaCheck() throws Exception {
        // Build.BRAND is a static final field; ReflectionHelpers overwrites it so the SDK takes
        // its stamina path until tearDown restores it.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Sony");
        settings.setSonyStaminaEnabled(true);
        tracking();
        // Running the main service registers ScreenOnOffReceiver, which the next test checks for.
        phone.run(new Intent(phone.app, PIOMainService.class));
    }

    private void battery(int status) {
        // Sent as sticky, so the charging status stays available to anyone who asks for
        // ACTION_BATTERY_CHANGED after this call, as the screen-off handling does below.
        phone.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @Test
    public void sonyScreenOffOnBatterySchedulesTheStaminaCheck() throws Exception {
        sonyWithStaminaCheck();
        assertTrue(shadowOf(phone.app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof ScreenOnOffReceiver));

        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // While charging, screen off schedules no stamina check.
        assertNull(phone.alarmIn(PIOUtilService.ACTION_SONY_STAMINA_CHECK));

        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        long check = phone.alarmIn(PIOUtilService.ACTION_SONY_STAMINA_CHECK);
        // On battery, screen off makes the check due within five seconds.
        assertTrue(check > 0 && check <= 5000);

        phone.mainServiceRunning(false);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen on cancels the pending check and, because the main service is reported down,
        // starts it again.
        assertNull(phone.alarmIn(PIOUtilService.ACTION_SONY_STAMINA_CHECK));
        assertEquals(MAIN, started());
    }

    @Test
    public void staminaCheckPausesWhenTheAlarmCameLate() throws Exception {
        sonyWithStaminaCheck();
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // The scheduled check's intent is kept so it can be run by hand twice below.
        Intent check = phone.alarm(PIOUtilService.ACTION_SONY_STAMINA_CHECK);

        phone.run(check); // on time: nothing paused
        assertFalse(mainServiceStopped());
        assertNull(started());
        long next = phone.alarmIn(PIOUtilService.ACTION_SONY_STAMINA_CHECK);
        // Each check re-arms itself: 300000 ms ahead, less a few seconds for the test's own run
        // time.
        assertTrue(next > 295000 && next <= 300000);

        // The check set 6 minutes ago comes now: stamina mode held the alarm back.
        TripTracker.getInstance().setAlarm(System.currentTimeMillis() - 360000);
        phone.run(check);
        assertTrue(mainServiceStopped());
        // A late check pauses the main service and reports that stamina mode is active through
        // PIOComService.
        assertEquals("PIOComService " + PIOComService.ACTION_SONY_STAMINA_ACTIVE_STATUS, started());
        next = phone.alarmIn(PIOUtilService.ACTION_SONY_STAMINA_CHECK);
        assertTrue(next > 295000 && next <= 300000);
    }

    private static GsmCellLocation cell(int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(7, cid);
        return cell;
    }

    @Test
    public void newCellMarksTheTripStoppedAndRestartsActivityRecognition() throws Exception {
        // Coarse location lets the main service read the cell location in this test.
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        tracking();
        // A delay of 5 becomes the 5000 ms interval asserted after the cell change; 3000 ms holds
        // until then.
        settings.setActivityRecognitionDelay(5);
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        TelephonyManager telephony = (TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCellLocation(cell(100));
        phone.run(new Intent(phone.app, PIOMainService.class)); // listens, and hears the first cell
        phone.idle();
        TripTracker tracker = TripTracker.getInstance();
        // The session id is the cell's toString, so a different cell yields a different session.
        assertEquals(cell(100).toString(), tracker.getSessionId());
        assertFalse(tracker.isStopped());
        assertEquals(3000L, ActivityRecognitionApi.getIntervalMillis());

        // Changing only the cell and then idling delivers the change to the listener the service
        // registered; the tracker is then stopped and activity recognition restarted at the
        // configured delay.
        shadowOf(telephony).setCellLocation(cell(200));
        phone.idle();
        assertTrue(tracker.isStopped());
        assertEquals(cell(200).toString(), tracker.getSessionId());
        assertEquals(5000L, ActivityRecognitionApi.getIntervalMillis());
    }
}
