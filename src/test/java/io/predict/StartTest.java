/*
 * Checks what PredictIO.start does on a phone under Robolectric. On a fresh install it only asks
 * PIOComService for a licence check. A refused check fails the activation listener, pauses
 * detection and schedules a repeating licence alarm. A Play services connection failure reaches
 * the activation listener, and a missing fine-location permission makes start throw. Each test
 * gets a new Phone in setUp and closes it in tearDown, and Phone's calls list records what the
 * activation listener heard, such as "failed 401".
 */
package io.predict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;

import io.predict.sdk.detection.services.PIOComService;
import io.predict.sdk.detection.services.PIOLocationService;
import io.predict.sdk.detection.services.PIOMainService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void startOnFreshInstallAsksForTheLicenceCheck() throws Exception {
        PredictIO.getInstance(phone.app).start(phone.activation);

        // start() only queues services and none runs until runStartedServices, so the first queued
        // intent is the licence check and no "activated" call can exist yet.
        Intent started = shadowOf(phone.app).getNextStartedService();
        assertEquals(PIOComService.class.getName(), started.getComponent().getClassName());
        assertEquals(PIOComService.ACTION_LICENSE_CHECK, started.getAction());
        assertFalse(phone.calls.contains("activated"));
    }

    @Test
    public void licenceCheckRefusedFailsActivation() throws Exception {
        PredictIO.getInstance(phone.app).start(phone.activation);
        // Running the queued PIOComService sends the licence check to the server, whose refusal
        // reaches the listener as "failed 401" below.
        phone.runStartedServices();

        assertTrue(phone.until(() -> !phone.calls.isEmpty(), 10000));
        assertEquals(List.of("failed 401"), phone.calls);
        assertTrue(phone.server.count("configuration") > 0);
        assertFalse(SettingsStore.getInstance(phone.app).isValidApiKey());
        // tracking paused: both detection services stopped, nothing running
        List<String> stopped = new ArrayList<>();
        // Drains every stopped-service intent because other services may be stopped as well;
        // containsAll then only needs the two detection services to be among them.
        for (Intent i; (i = shadowOf(phone.app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
        assertTrue(stopped.toString(), stopped.containsAll(List.of(PIOMainService.class.getName(), PIOLocationService.class.getName())));
        assertEquals(PredictIOStatus.IN_ACTIVE, PredictIO.getInstance(phone.app).getStatus());
        // the licence alarm: in 12 hours, then every 12 hours
        AlarmManager alarms = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(PIOComService.ACTION_LICENSE_CHECK, shadowOf(scheduled.get(0).operation).getSavedIntent().getAction());
        // 43200000 ms is 12 × 60 × 60 × 1000, so the alarm repeats every 12 hours.
        assertEquals(43200000L, scheduled.get(0).interval);
        // The trigger time is measured from now, so an alarm set just before this line leaves a
        // little under 12 hours; the 60000 ms of slack covers the test's own run time.
        long left = scheduled.get(0).triggerAtTime - System.currentTimeMillis();
        assertTrue(left > 43200000L - 60000 && left <= 43200000L);
    }

    @Test
    public void playServicesConnectionFailureReachesTheActivationListenerWithoutAnAppListener() throws Exception {
        PredictIO.getInstance(phone.app).start(phone.activation);
        // The error code 2 given to ConnectionResult is reported unchanged as "failed 2", and with
        // no app listener set the activation listener is the one that hears it.
        new ActivityRecognitionClient(phone.app, true).onConnectionFailed(new ConnectionResult(2));
        assertEquals(List.of("failed 2"), phone.calls);
    }

    @Test
    public void startWithoutLocationPermissionThrowsNamingIt() throws Exception {
        // Denying fine location alone is enough to make start() refuse.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            PredictIO.getInstance(phone.app).start(phone.activation);
            fail("start() must throw without the permission");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(Manifest.permission.ACCESS_FINE_LOCATION + " is not granted"));
        }
        // Auto detection must still be off, which shows start() threw before it enabled anything.
        assertFalse(SettingsStore.getInstance(phone.app).isAutoDetectionEnabled());
    }
}
