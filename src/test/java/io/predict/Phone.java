package io.predict;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.android.gms.location.ActivityRecognitionApi;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import io.predict.sdk.detection.receivers.ScreenOnOffReceiver;
import io.predict.sdk.detection.services.PIOLocationService;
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
                    field.set(null, Array.get(Array.newInstance(field.getType(), 1), 0));
                }
            }
        }
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);
        TransportDetector.getInstance().start();
        TransportDetector.getInstance().stop();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setGps(true);
        server = ApiServer.start();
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
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            run(intent);
        }
    }

    /** Starts the service the intent names and hands it the intent; an IntentService is waited for. */
    @SuppressWarnings("unchecked")
    public Service run(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            if (service instanceof IntentService) {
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
        until(() -> false, 300);
    }

    /** Runs the main looper until the condition holds; false if it does not within the time. */
    public boolean until(BooleanSupplier condition, long timeoutMs) {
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
        for (int i = 0; i < typesAndConfidences.length; i += 2) {
            activities.add(new DetectedActivity(typesAndConfidences[i], typesAndConfidences[i + 1]));
        }
        Intent intent = new Intent(app, PIOUtilService.class).setAction(PIOUtilService.ACTION_ACTIVITY_RECOGNITION);
        intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(activities, System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        run(intent);
    }

    /** A GPS fix, handed to whoever asked the stand-in for locations. */
    public Location gps(double latitude, double longitude, float speed, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setAccuracy(5f);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    /** The intent of the scheduled alarm with this action, or null when none is scheduled. */
    public Intent alarm(String action) {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? new Intent() : shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    public void close() {
        server.stop();
    }
}
