package io.predict;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.os.SystemClock;

import apiserver.ApiServer;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.android.gms.location.ActivityRecognitionApi;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import io.predict.sdk.detection.receivers.ScreenOnOffReceiver;
import io.predict.sdk.detection.services.PIOLocationService;
import io.predict.sdk.detection.services.PIOMainService;
import io.predict.sdk.detection.services.PIOUtilService;
import io.predict.testapp.parktag.TripRecorder;
import io.predict.testapp.testapps.TestAppLog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The phone's part in the tests and the example, as Android and the user would do it: a fresh
 * install (the SDK's singletons, its local broadcast receivers and the Play services stand-in's
 * registration cleared), a battery at 80 %, the location permission, GPS, the API server stand-in
 * that the settings point at, and running each service that the SDK started.
 */
public final class Phone {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ApiServer server;
    /** What the activation listener was told: "activated" or "failed <status>". */
    public final List<String> calls = new ArrayList<>();
    public final PredictIO.PIOActivationListener activation = new PredictIO.PIOActivationListener() {
        @Override
        public void onActivated() {
            calls.add("activated");
        }

        @Override
        public void onActivationFailed(int statusCode) {
            calls.add("failed " + statusCode);
        }
    };

    /**
     * Every class whose static fields hold state between tests. A new singleton must be listed
     * here, or it carries state into the next test.
     */
    private static final Class<?>[] SINGLETONS = {PredictIO.class, SettingsStore.class, TripTracker.class,
            TrackingStateMachine.class, ParkingDetector.class, ParkingHistory.class, ZoneManager.class,
            BackgroundRecorder.class, AppRecreationReporter.class, LocationTracker.class,
            ScreenOnOffReceiver.class, TestAppLog.class, TripRecorder.class, PIOLocationService.class,
            ActivityRecognitionApi.class};

    public Phone() throws Exception {
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    // Element 0 of a new one-element array is the type's default value: null for
                    // objects, 0 for int, false for boolean. Static final fields are left alone.
                    field.set(null, Array.get(Array.newInstance(field.getType(), 1), 0));
                }
            }
        }
        // Clears the support library's LocalBroadcastManager, so receivers registered in an
        // earlier test do not get this test's broadcasts.
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);
        TransportDetector.getInstance().start();
        TransportDetector.getInstance().stop();
        // 80 of 100 is 80 %, sticky so that later reads of the battery state see it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setGps(true);
        server = ApiServer.start();
        // Must come after the reset above, since SettingsStore's instance was cleared and would
        // otherwise keep the default URLs.
        SettingsStore settings = SettingsStore.getInstance(app);
        settings.setString(SettingsStore.API_BASE_URL_KEY, server.baseUrl());
        settings.setString(SettingsStore.TRANSPORT_MODE_PREDICTION_SERVICE_URL_KEY, server.predictionUrl());
    }

    public void setGps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Runs the services that the SDK started, as Android would, until none is left. */
    public void runStartedServices() {
        Intent intent;
        // getNextStartedService takes the intent off the queue, so services started while one runs
        // are picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            run(intent);
        }
    }

    /** Starts the service the intent names and hands it the intent; an IntentService is waited for. */
    @SuppressWarnings("unchecked")
    public Service run(Intent intent) {
        try {
            // The intent must name its component. For an implicit intent getComponent() is null
            // and this throws NullPointerException.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Start flags 0 and start id 1.
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            if (service instanceof IntentService) {
                // An IntentService works on its own looper. Idling that looper runs onHandleIntent
                // to the end before onDestroy is called, as Android does once the queue is empty.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
                service.onDestroy();
            }
            return service;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Lets the main looper and the worker threads run for a moment. */
    public void idle() {
        // A condition that never holds, so this idles the main looper and sleeps for about 300 ms.
        until(() -> false, 300);
    }

    /** Runs the main looper until the condition holds; false if it does not within the time. */
    public boolean until(BooleanSupplier condition, long timeoutMs) {
        // The timeout is wall-clock time. The condition is checked at least once, even with a
        // timeout of 0, and polled every 20 ms. An interrupt returns false.
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The phone's activity recognition: a result with (type, confidence) pairs, to PIOUtilService. */
    public void activity(int... typesAndConfidences) {
        List<DetectedActivity> activities = new ArrayList<>();
        // Pairs of type and confidence: (ON_FOOT, 70, STILL, 20) gives two activities. An odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < typesAndConfidences.length; i += 2) {
            activities.add(new DetectedActivity(typesAndConfidences[i], typesAndConfidences[i + 1]));
        }
        Intent intent = new Intent(app, PIOUtilService.class).setAction(PIOUtilService.ACTION_ACTIVITY_RECOGNITION);
        intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(activities, System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        run(intent);
    }

    /** A GPS reading as the phone makes it. */
    public static Location location(double latitude, double longitude, float speed, float bearing, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setBearing(bearing);
        // Every fix has an accuracy of 5 m.
        location.setAccuracy(5f);
        location.setTime(time);
        // The elapsed-realtime stamp is now, whatever time is passed in.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * A GPS fix a second after the last one (the platform drops fixes that come sooner than the
     * request's interval), handed to whoever asked the stand-in for locations.
     */
    public Location gps(double latitude, double longitude, float speed, float bearing, long time) {
        // Moves the clock one second forward first, so the fix is not dropped as coming too soon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = location(latitude, longitude, speed, bearing, time);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    /** Android's ActivityManager lists PIOMainService as running, or not. */
    public void mainServiceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, PIOMainService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? List.of(info) : List.of());
    }

    /** The intent of the scheduled alarm with this action, or null when none is scheduled. */
    public Intent alarm(String action) {
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled(action);
        return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent();
    }

    /** Milliseconds from now to the alarm with this action, or null when none is set. */
    public Long alarmIn(String action) {
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled(action);
        // Negative when the trigger time has already passed.
        return alarm == null ? null : alarm.triggerAtTime - System.currentTimeMillis();
    }

    private ShadowAlarmManager.ScheduledAlarm scheduled(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The first alarm with the action wins. Alarms without a PendingIntent are skipped.
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    public void close() {
        server.stop();
    }
}
