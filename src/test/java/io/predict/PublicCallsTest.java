/*
 * Robolectric tests of PredictIO's public calls, each on a fresh Phone. started() pops the next
 * service the SDK started, so successive calls walk through them in order. localBroadcasts()
 * returns a list that fills as the named local broadcasts arrive. startWithValidKey() stores a
 * valid key so that start activates at once without a server round trip, as
 * startWithValidKeyStartsTracking shows.
 */
package io.predict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionApi;
import com.google.android.gms.location.DetectedActivity;

import io.predict.sdk.detection.services.PIOComService;
import io.predict.sdk.detection.services.PIOLocationService;
import io.predict.sdk.detection.services.PIOMainService;
import io.predict.sdk.detection.services.PIOUtilService;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The public calls behind the licence: start, stop, getStatus, search, setAppOnCreate, parameters. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    /**
     * Actions of the local broadcasts sent when these two settings change.
     */
    private static final String AUTO_DETECTION = "mobi.parktag.sdk.SETTINGS.AUTO_DETECTION";
    private static final String SEARCH = "mobi.parktag.sdk.SETTINGS.SEARCH";
    /**
     * One hour in milliseconds, for the licence alarm windows.
     */
    private static final long HOUR = 3600000L;

    private Phone phone;
    private PredictIO sdk;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        sdk = PredictIO.getInstance(phone.app);
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /** The next service the SDK started, as "Class action", or null. */
    private String started() {
        // getNextStartedService removes the intent, so each intent is read only once.
        Intent intent = shadowOf(phone.app).getNextStartedService();
        // The package is stripped; an intent without an action reads as "Class null".
        return intent == null ? null : intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + intent.getAction();
    }


    private List<String> localBroadcasts(String... actions) {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Registers on the LocalBroadcastManager that Phone's constructor reset, so receivers left
        // over from earlier tests are gone.
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        }, filter);
        return seen;
    }

    private void startWithValidKey() throws Exception {
        SettingsStore.getInstance(phone.app).setValidApiKey(true);
        sdk.start(phone.activation);
        // Lets the callbacks and broadcasts posted to the main looper run.
        phone.idle();
    }

    @Test
    public void startWithValidKeyStartsTracking() throws Exception {
        startWithValidKey();

        assertEquals(List.of("activated"), phone.calls);
        assertEquals("PIOMainService null", started());
        Intent recognition = shadowOf(ActivityRecognitionApi.getPendingIntent()).getSavedIntent();
        assertEquals(PIOUtilService.class.getName(), recognition.getComponent().getClassName());
        assertEquals(PIOUtilService.ACTION_ACTIVITY_RECOGNITION, recognition.getAction());
        // Activity recognition is requested every 3 s.
        assertEquals(3000L, ActivityRecognitionApi.getIntervalMillis());
        long licence = phone.alarmIn(PIOComService.ACTION_LICENSE_CHECK);
        // Expected about 12 h ahead; the 60 s of slack covers time spent since scheduling.
        assertTrue(licence > 12 * HOUR - 60000 && licence <= 12 * HOUR);
        assertTrue(SettingsStore.getInstance(phone.app).isAutoDetectionEnabled());
    }

    @Test
    public void startWithGpsOffStartsNoServiceButActivates() throws Exception {
        // With GPS off, activation is still reported, but no service and no activity recognition
        // start; the licence alarm is still set.
        phone.setGps(false);
        startWithValidKey();

        assertEquals(List.of("activated"), phone.calls);
        assertNull(started());
        assertNull(ActivityRecognitionApi.getPendingIntent());
        assertNotNull(phone.alarmIn(PIOComService.ACTION_LICENSE_CHECK));
    }

    @Test
    public void stopEndsEverything() throws Exception {
        startWithValidKey();
        phone.runStartedServices();
        // Sets both alarms and the stopped flag so that stop's clearing of each can be checked.
        AlarmScheduler.startUsageCheck(phone.app);
        AlarmScheduler.scheduleParkingCheck(phone.app, AlarmScheduler.PARKING_TIMEOUT_MS, false);
        TripTracker.getInstance().markStopped();
        List<String> broadcasts = localBroadcasts(AUTO_DETECTION, SEARCH);

        sdk.stop();
        phone.idle();

        List<String> stopped = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(phone.app).getNextStoppedService()) != null) stopped.add(intent.getComponent().getClassName());
        // containsAll, because other services may stop too.
        assertTrue(stopped.containsAll(List.of(PIOMainService.class.getName(), PIOLocationService.class.getName())));
        assertNull(phone.alarmIn(PIOUtilService.ACTION_PARKING_CONFIRMED));
        assertNull(phone.alarmIn(PIOUtilService.ACTION_USER_DEVICE_USAGE_CHECK));
        assertNull(phone.alarmIn(PIOComService.ACTION_LICENSE_CHECK));
        assertNull(ActivityRecognitionApi.getPendingIntent());
        SettingsStore settings = SettingsStore.getInstance(phone.app);
        assertFalse(settings.isAutoDetectionEnabled() || settings.isSearchEnabled());
        // Each setting's broadcast arrives once, auto detection first.
        assertEquals(List.of(AUTO_DETECTION, SEARCH), broadcasts);
        // stop clears the flag that markStopped set.
        assertFalse(TripTracker.getInstance().isStopped());
        assertEquals(PredictIOStatus.IN_ACTIVE, sdk.getStatus());
    }

    @Test
    public void statusFollowsTheState() throws Exception {
        assertEquals(PredictIOStatus.IN_ACTIVE, sdk.getStatus());

        phone.setGps(false);
        startWithValidKey();
        // Each step changes one condition, so each status is shown in turn with the others
        // cleared.
        assertEquals(PredictIOStatus.LOCATION_DISABLED, sdk.getStatus());

        phone.setGps(true);
        // Airplane mode is read from Settings.Global.
        Settings.Global.putInt(phone.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals(PredictIOStatus.AIRPLANE_MODE_ENABLED, sdk.getStatus());

        Settings.Global.putInt(phone.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(PredictIOStatus.INSUFFICIENT_PERMISSION, sdk.getStatus());

        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // ACTIVE needs a second start with GPS and permission restored, and ActivityManager
        // listing PIOMainService as running.
        startWithValidKey();
        assertEquals("PIOMainService null", started());
        phone.mainServiceRunning(true);
        assertEquals(PredictIOStatus.ACTIVE, sdk.getStatus());
    }

    @Test
    public void searchingInPerimeterBeforeAndAfterStart() throws Exception {
        SettingsStore settings = SettingsStore.getInstance(phone.app);
        List<String> broadcasts = localBroadcasts(SEARCH);

        // Before start, the choice is only remembered: the settings flag and the broadcast wait
        // for start.
        sdk.enableSearchingInPerimeter(true);
        phone.idle();
        assertTrue(sdk.isSearchingInPerimeterEnabled());
        assertFalse(settings.isSearchEnabled());
        assertEquals(List.of(), broadcasts);

        startWithValidKey();
        // start applies the remembered choice.
        assertTrue(settings.isSearchEnabled());
        // Cleared so that only the disable broadcast is checked.
        broadcasts.clear();

        sdk.enableSearchingInPerimeter(false);
        phone.idle();
        assertFalse(sdk.isSearchingInPerimeterEnabled());
        assertFalse(settings.isSearchEnabled());
        assertEquals(List.of(SEARCH), broadcasts);
    }

    @Test
    public void appRecreatedResumesAndReportsTheTimeAway() throws Exception {
        startWithValidKey();
        phone.runStartedServices();
        // Three ON_FOOT results make on_foot the last activity seen.
        for (int i = 0; i < 3; i++) phone.activity(DetectedActivity.ON_FOOT, 90, DetectedActivity.STILL, 10);
        // Over a second passes, so seconds_since_last_active is at least 1.
        Thread.sleep(1100);

        // The app's process is recreated: the SDK's memory is gone, its settings and alarms stay.
        phone.close();
        phone = new Phone();
        PredictIO.getInstance(phone.app).setAppOnCreate(phone.app);
        phone.idle();

        // The recreated event is started first, then PIOMainService.
        Intent recreated = shadowOf(phone.app).getNextStartedService();
        assertEquals(PIOUtilService.ACTION_APP_RECREATED_EVENT, recreated.getAction());
        assertEquals("PIOMainService null", started());
        assertEquals(3000L, ActivityRecognitionApi.getIntervalMillis());
        long licence = phone.alarmIn(PIOComService.ACTION_LICENSE_CHECK);
        // After recreation the licence check is due in one to two minutes, not the 12 h set by
        // start.
        assertTrue(licence > 60000 && licence <= 120000);
        phone.run(recreated);
        // Waits up to 10 s for the report.
        JSONObject body = new JSONObject(phone.server.await("app_recreated", 10000).body);
        // The upper bound of 60 s leaves room for a slow run.
        assertTrue(body.getLong("seconds_since_last_active") >= 1 && body.getLong("seconds_since_last_active") < 60);
        assertEquals("on_foot", body.getString("last_seen_activity"));
    }

    @Test
    public void setAppOnCreateReportsOnlyWithAStoredActiveTime() throws Exception {
        // Before start, nothing is started.
        sdk.setAppOnCreate(phone.app);
        assertNull(started());

        startWithValidKey();
        started();
        phone.mainServiceRunning(true);
        // A running main service means nothing is started.
        sdk.setAppOnCreate(phone.app);
        assertNull(started());

        phone.mainServiceRunning(false);
        sdk.setAppOnCreate(phone.app); // no active time stored: only the resume
        assertEquals("PIOMainService null", started());

        // Runs PIOMainService and sends it a critical trim-memory call, which the next lines treat
        // as storing the active time.
        phone.run(new Intent(phone.app, PIOMainService.class)).onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        sdk.setAppOnCreate(phone.app); // active now: 0 seconds are not reported
        assertEquals("PIOMainService null", started());

        // With this server flag on, even 0 seconds away is reported.
        SettingsStore.getInstance(phone.app).setBoolean("server_seconds_since_last_active_enabled", true);
        sdk.setAppOnCreate(phone.app);
        Intent recreated = shadowOf(phone.app).getNextStartedService();
        assertEquals(PIOUtilService.ACTION_APP_RECREATED_EVENT, recreated.getAction());
        // -1 as the default tells a missing extra apart from a reported 0.
        assertEquals(0L, recreated.getLongExtra(PIOUtilService.EXTRA_SECONDS_SINCE_LAST_ACTIVE, -1));
    }

    @Test
    public void customParametersAndWebhookGoWithTheNextReport() throws Exception {
        // Set before start, so they go with the first request, the configuration one.
        sdk.setCustomParameter("fleet", "north");
        sdk.setWebhookURL("https://hooks.example/trip");
        assertEquals("north", TripTracker.getInstance().getCustomParams(phone.app).get("fleet"));

        sdk.start(phone.activation);
        phone.runStartedServices();

        JSONObject body = new JSONObject(phone.server.await("configuration", 10000).body);
        JSONObject params = body.getJSONObject("custom_params");
        assertEquals("north", params.getString("fleet"));
        // The webhook travels among the custom parameters under webhook_destination_url.
        assertEquals("https://hooks.example/trip", params.getString("webhook_destination_url"));
        // The body's device_id matches the public identifier.
        assertEquals(sdk.getDeviceIdentifier(), body.getString("device_id"));
    }

    @Test
    public void deviceIdentifierIsSha256OfAndroidIdWithP() throws Exception {
        Settings.Secure.putString(phone.app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The expected value is the SHA-256 of the id with "P" appended, as 64 lowercase hex
        // digits; %064x keeps any leading zeros.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("9774d56d682e549cP".getBytes("UTF-8"));
        assertEquals(String.format("%064x", new BigInteger(1, hash)), sdk.getDeviceIdentifier());

        // A blank id gives an empty identifier.
        Settings.Secure.putString(phone.app.getContentResolver(), Settings.Secure.ANDROID_ID, " ");
        assertEquals("", sdk.getDeviceIdentifier());
    }
}
