/*
 * Controls the tracking lifecycle through static calls. startTracker checks Play Services and
 * dangerous permissions, sets the detection flags in SettingsStore, starts PIOMainService and
 * activity recognition, and schedules license-check alarms. pauseTracker stops services, alarms
 * and the trip recorder, and stopTracker also clears the detection flags. resumeTracker restarts
 * work only when GPS is on, airplane mode is off and auto-detection is still flagged; onAppCreated
 * calls it after reporting the time since the app was last active. Shared state lives in the
 * SettingsStore, TripTracker and AlarmScheduler singletons, and the remaining methods read paired
 * server and local flags, send transport-mode broadcasts or store custom parameters.
 */
package io.predict;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.predict.sdk.detection.services.PIOComService;
import io.predict.sdk.detection.services.PIOLocationService;
import io.predict.sdk.detection.services.PIOMainService;
import io.predict.sdk.detection.services.PIOUtilService;
import io.predict.testapp.parktag.TripRecorder;
import io.predict.testapp.testapps.TestAppLog;

public class ConfigChecker {

    /**
     * Prefix for every intent action string built in this class, so receivers must match it
     * exactly.
     */
    public static final String PACKAGE_PREFIX = "mobi.parktag.sdk";
    /**
     * Custom-parameter name under which setWebhookUrl stores the URL through TripTracker.
     */
    private static final String WEBHOOK_URL_KEY = "webhook_destination_url";


    /**
     * Starts the tracker after checking Play Services and the required permissions.
     */
    public static void startTracker(Context context, boolean searchTrip) throws Exception {
        // Any result other than SUCCESS aborts before any setting is written, so a failed start
        // leaves the flags as they were.
        if (!isPlayServicesAvailable(context)) {
            throw new Exception("Google Play Services Error");
        }
        StringBuilder builder = new StringBuilder();
        for (String requiredPermission : PredictIO.getAllRequiredDangerousPermissions()) {
            // Stops at the first missing permission, so the message names only that one even when
            // several are missing.
            if (!PredictUtils.hasPermission(context, requiredPermission)) {
                builder.append(requiredPermission).append(" is not granted by user. It must be granted to start tracker.");
                throw new Exception(builder.toString());
            }
        }
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        // The flags are written before the license branch, so they stay set even when no service
        // starts yet; isActivated and resumeTracker read the auto-detection flag later.
        settingsStore.setAutoDetectionEnabled(true);
        settingsStore.setSearchEnabled(searchTrip);

        if (settingsStore.isValidApiKey()) {
            // Start here only if license exists
            if (PredictUtils.isGpsEnabled(context) && !PredictUtils.isAirplaneModeOn(context)) {
                PIOMainService.start(context);
                startActivityRecognition(context);
            }
            try {
                // Any exception from this call, for example when no listener is set, is swallowed
                // so the license check below is still scheduled.
                PredictIO.getInstance(context).getActivationListener().onActivated();
            } catch (Exception ignored) {
            }
        } else {
            // Without a valid key the services are not started; PIOComService is asked to run a
            // license check instead.
            Intent intent = new Intent(context, PIOComService.class);
            intent.setAction(PACKAGE_PREFIX + ".ACTION_LICENSE_CHECK.");
            context.getApplicationContext().startService(intent);
        }

        // License check runs after 12 hours and then every 12 hours
        AlarmScheduler.startLicenseCheck(context, 43200000L, 43200000L);
    }




    /**
     * Stop tracker
     */
    public static void stopTracker(Context context) {
        // Pausing first stops services and alarms; the detection flags are then reset and the
        // periodic license check is cancelled.
        pauseTracker(context);
        SettingsStore.getInstance(context).resetDetectionFlags();
        AlarmScheduler.stopLicenseCheck(context);
    }

    /**
     * Pauses tracking and cancels the scheduled alarms.
     */
    public static void pauseTracker(Context context) {
        // Activity recognition and the tracking and usage alarms are cancelled before the services
        // stop, and TripTracker is reset last. The flags in SettingsStore are left intact, which
        // lets resumeTracker restart later.
        stopActivityRecognition(context, "Paused");
        AlarmScheduler.cancelAllTracking(context);
        AlarmScheduler.stopUsageCheck(context);
        PIOLocationService.stop(context);
        PIOMainService.stop(context);

        // Only on Sony devices is the stamina-check alarm cancelled.
        if (PredictUtils.isSonyDevice())
            AlarmScheduler.cancelStaminaCheck(context);

        TripRecorder.getInstance().pauseTripRecorder(context);
        TripTracker.getInstance().resetTracker(context, "Paused");
    }

    public static void setTrackerEnabled(Context context, boolean searchTrip) {
        // Changes only the search flag; auto-detection, services and alarms are left as they are.
        SettingsStore.getInstance(context).setSearchEnabled(searchTrip);
    }

    /**
     * resume SDK after pause,
     */
    public static boolean resumeTracker(Context context) {
        boolean gpsEnabled = PredictUtils.isGpsEnabled(context);
        boolean airplaneModeOff = !PredictUtils.isAirplaneModeOn(context);

        // The only path that returns true needs GPS on, airplane mode off and auto-detection still
        // flagged. The services start only when the API key is also valid, while the license check
        // is rescheduled either way.
        if (gpsEnabled && airplaneModeOff) {
            DataLogger.logDebug("<<<>>> Resume <<<>>> ");
            if (isActivated(context)) {

                // Start here only if license exists
                if (SettingsStore.getInstance(context).isValidApiKey()) {
                    PIOMainService.start(context);
                    startActivityRecognition(context);
                }

                // license check after 2 minutes, then every 12 hours
                AlarmScheduler.startLicenseCheck(context, 120000L, 43200000L);

                TripTracker.getInstance().setAlarm(0L);
                return true;
            }
        } else {
            // With GPS off or airplane mode on, the trip tracker is reset. With GPS fine but
            // auto-detection off, nothing is reset and control falls through to the same battery
            // step.
            TripTracker.getInstance().resetTracker(context, "Un-Successful Resume");
        }
        try {
            // Reached on every unsuccessful resume. A positive battery reporting interval re-arms
            // tracking with that interval, and zero or negative skips it. Failures are only
            // printed.
            long interval = SettingsStore.getInstance(context).getBatteryReportingInterval();
            if (interval > 0)
                PredictUtils.resetTracking(context, interval);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same client as stopActivityRecognition, but constructed with true instead of false.
     */
    public static void startActivityRecognition(Context context) {
        new ActivityRecognitionClient(context, true).connect();
    }

    public static void stopActivityRecognition(Context context, String event) {
        new ActivityRecognitionClient(context, false).connect();
    }

    public static int getStateCode(Context context) {
        return TripTracker.getInstance().getConsensusActivity(context);
    }

    public static boolean isActivated(Context context) {
        // Reads the auto-detection flag that startTracker sets to true.
        return SettingsStore.getInstance(context).isAutoDetectionEnabled();
    }

    public static boolean isTripActive(Context context) {
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        // Both the server-side switch and the local search flag must be true.
        return settingsStore.isServerSearchDetection() && settingsStore.isSearchEnabled();
    }

    public static boolean isTripRecording(Context context) {
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        // Same pattern: the server permission and the local recording flag must both be true.
        return settingsStore.isServerTripRecordingEnabled() && settingsStore.isTripRecordingEnabled();
    }

    public static boolean isActivelyTracking(Context context) {
        // True only while trip recording is allowed, the BackgroundRecorder departure timer is
        // monitoring and the TripRecorder is not paused.
        boolean isEventActive = ConfigChecker.isTripRecording(context) && BackgroundRecorder.getInstance().getDepartureTimer().isMonitoring();
        return isEventActive && !TripRecorder.getInstance().isPaused();
    }

    public static boolean isMainServiceRunning(Context context) {
        return PredictUtils.isServiceRunning(context, PIOMainService.class);
    }

    /**
     * Check playservices
     */
    private static boolean isPlayServicesAvailable(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        // Any non-SUCCESS code, including ones the user could resolve, counts as unavailable.
        if (result != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }


    public static void handleSonyStamina(Context context) {

        DataLogger.logDebug("In Service Sony Stamina mode is " + (TripTracker.getInstance().isAlarmDue() ? " Activated" : " De-Activated") + " - and device charging is " + PredictUtils.isCharging(context));

        // When TripTracker reports the alarm due, tracking is paused and PIOComService is told
        // stamina mode is active; otherwise only the log line is written.
        if (TripTracker.getInstance().isAlarmDue()) {
            ConfigChecker.pauseTracker(context);

            Intent intent = new Intent(context, PIOComService.class);
            intent.setAction(PACKAGE_PREFIX + ".ACTION_SONY_STAMINA_ACTIVE_STATUS");
            context.startService(intent);
        }
    }

    /**
     * Sends broadcast to start TMP service
     */
    public static void startTransportModePrediction(Context context, ParkingStates.ParkingState state) {
        try {
            // The server flag defaults to false, so with no stored value no broadcast is sent. Any
            // exception, including one from logging, is printed and swallowed.
            boolean bEnabled = SettingsStore.getInstance(context).getBoolean("server_transport_mode_prediction_enabled", false);
            if (!bEnabled) return;
            TestAppLog.sendLog("Transport Mode Prediction started for " + SensorController.describeParkingState(state), TestAppLog.LOGGING_DETAIL);
            DataLogger.logStmp("STMP Starting for " + state + ", TripRecording=" + ConfigChecker.isTripRecording(context) + ", VacatedFired=" + BackgroundRecorder.getInstance().isDeparted());
            Intent intent = new Intent(PACKAGE_PREFIX + ".LBA_START_STMP");
            // The parking state travels on the broadcast as an extra under the prefixed name.
            intent.putExtra(PACKAGE_PREFIX + ".LBA_START_STMP_EXTRA_EVENT", state);
            BroadcastHelper.sendIntent(context, intent);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }


    /**
     * Sends broadcast to stop TMP service
     */
    public static void stopTransportModePrediction(Context context) {
        try {
            // Sent unconditionally, unlike the start broadcast, which needs the server flag.
            BroadcastHelper.sendAction(context, PACKAGE_PREFIX + ".LBA_STOP_STMP");
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }


    public static void onAppCreated(Application app) {
        try {
            long lastActiveTime = TripTracker.getActiveTimeStamp(app);
            // -1 means no last-active timestamp is stored, and then nothing is reported.
            if (lastActiveTime != -1) {
                long currentTime = System.currentTimeMillis();

                // calculate seconds
                long diff = ((currentTime - lastActiveTime) / 1000);

                TripTracker.setActiveInterval(app, diff);
                DataLogger.logDebug(">> AppController.onCreate after secs," + diff);
                String lastSeenActivity = TripTracker.getLastSeenActivity(app);
                boolean sendForAnyway = SettingsStore.getInstance(app).getBoolean("server_seconds_since_last_active_enabled", false);
                // A zero-second gap is reported only when the server flag asks for it.
                if (diff != 0 || sendForAnyway) {

                    Intent intent = new Intent(app, PIOUtilService.class);
                    intent.putExtra("last_seen_activity", lastSeenActivity);
                    intent.putExtra("seconds_since_last_active", diff);
                    intent.setAction(PACKAGE_PREFIX + ".ACTION_APP_RECREATED_EVENT");
                    app.startService(intent);
                }
            }
        } catch (Exception ignore) {
        }

        // Runs even if the reporting above threw, because that block swallows its exceptions.
        if (!PredictUtils.isPredictActive(app)) {
            resumeTracker(app);
        }
    }


    public static void stopIfNotResumed(Context context) {
        // A failed resume (GPS off, airplane mode on or auto-detection off) shuts the SDK down
        // through PredictIO.
        if (!resumeTracker(context)) {
            PredictIO.getInstance(context).stop();
        }
    }

    public static void resetTracker(Context context) {
        // Unlike pauseTracker, this resets TripTracker first and does not stop PIOMainService,
        // activity recognition or the TripRecorder.
        TripTracker.getInstance().resetTracker(context, "Tracker_Reset");
        AlarmScheduler.cancelAllTracking(context);
        AlarmScheduler.stopUsageCheck(context);
        PIOLocationService.stop(context);
        if (PredictUtils.isSonyDevice())
            AlarmScheduler.cancelStaminaCheck(context);
    }

    public static void recordEvent(Context context, String paramName, String paramValue) {
        // recordEvent and setWebhookUrl both store a named value among TripTracker's custom
        // parameters.
        TripTracker.getInstance().addCustomParam(context, paramName, paramValue);
    }

    public static void setWebhookUrl(Context context, String webhookUrl) {
        TripTracker.getInstance().addCustomParam(context, WEBHOOK_URL_KEY, webhookUrl);
    }
}
