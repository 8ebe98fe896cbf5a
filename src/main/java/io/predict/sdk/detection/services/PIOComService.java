/*
 * Runs SDK background work on an IntentService worker thread, one intent at a time, dispatched by
 * action. A license check fetches configuration through AppRecreationReporter. On success it
 * copies the settings into SettingsStore, then pauses tracking if the server turned all detection
 * off, or otherwise marks the key valid and resumes a stopped tracker. A 401 failure marks the key
 * invalid and pauses. A battery action compares the current level with the baseline saved at the
 * previous report and sends the difference as BatteryStats. The Sony stamina action refreshes the
 * reporter; the STMP action is accepted and does nothing.
 */
package io.predict.sdk.detection.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;

import io.predict.AlarmScheduler;
import io.predict.AppRecreationReporter;
import io.predict.BatteryStats;
import io.predict.ConfigChecker;
import io.predict.DataLogger;
import io.predict.PredictIO;
import io.predict.PredictUtils;
import io.predict.SettingsStore;
import io.predict.TripTracker;
import io.predict.sdk.detection.receivers.ScreenOnOffReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class PIOComService extends IntentService {

    public static final String PACKAGE_PREFIX = "mobi.parktag.sdk";

    /**
     * This and the battery action end with a trailing period, so senders must use the constants
     * rather than retyping the strings.
     */
    public static final String ACTION_LICENSE_CHECK = PACKAGE_PREFIX + ".ACTION_LICENSE_CHECK.";

    public static final String ACTION_TRANSMIT_BATTERY_STATUS = PACKAGE_PREFIX + ".ACTION_TRANSMIT_BATTERY_STATUS.";

    public static final String ACTION_SONY_STAMINA_ACTIVE_STATUS = PACKAGE_PREFIX + ".ACTION_SONY_STAMINA_ACTIVE_STATUS";

    public static final String ACTION_STMP_CALL = PACKAGE_PREFIX + ".ACTION_STMP_CALL";

    public static final String EXTRA_STMP_SENSOR_TIME_SERIES = PACKAGE_PREFIX + ".EXTRA_STMP_SENSOR_TIME_SERIES";

    /**
     * The name given to IntentService is used for its worker thread.
     */
    public PIOComService() {
        super("ParktagComService");
    }

    /**
     * Starts this service with the given action.
     *
     * @return false if the action is null, true otherwise
     */
    public static boolean startAction(Context context, String action) {
        if (action == null)
            return false;

        Intent intent = new Intent(context, PIOComService.class);
        intent.setAction(action);
        context.startService(intent);
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            if (intent == null)
                return;


            String action = intent.getAction();

            // Comparing from the constant side means a null action matches no branch.
            if (ACTION_TRANSMIT_BATTERY_STATUS.equals(action)) {
                reportBatteryStatus(intent);
            } else if (ACTION_LICENSE_CHECK.equals(action)) {
                checkLicense();
            } else if (ACTION_SONY_STAMINA_ACTIVE_STATUS.equals(action)) {
                refreshConfiguration();
            } else if (ACTION_STMP_CALL.equals(action)) {

            }

        } catch (Exception e) {
            e.printStackTrace();
            DataLogger.logException(e);
        }

    }

    private void refreshConfiguration() {
        AppRecreationReporter.getInstance(this).refresh();
    }

    private void checkLicense() {

        // The service is captured so the listener callbacks, which run later, can use it as a
        // Context.
        final PIOComService service = this;
        AppRecreationReporter.TransportModeResponseListener listener = new AppRecreationReporter.TransportModeResponseListener() {
            @Override
            public void onResponseSuccess(JSONObject responseData) {

                // The active timestamp is refreshed on both success and failure, so any server
                // reply counts as activity.
                TripTracker.setActiveTimeStamp(service, System.currentTimeMillis());

                try {
                    // If applying the configuration fails partway, the settings already stored
                    // stay in place and the pause or resume decision below still runs.
                    applyConfiguration(responseData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This check comes before the resume so that a server with all detection off keeps
                // tracking paused; on this path the key is not marked valid.
                if (SettingsStore.getInstance(service).allServerDetectionDisabled()) {
                    PredictUtils.logMessage("Tragga pauses because all tragga events are off on server");
                    ConfigChecker.pauseTracker(service);
                    return;
                }
                // The key is marked valid and the activation listener notified only when the main
                // service is not already running.
                if (!ConfigChecker.isMainServiceRunning(service)) {
                    SettingsStore.getInstance(service).setValidApiKey(true);

                    PredictUtils.logMessage("Tragga resumed in key authentication call");
                    ConfigChecker.resumeTracker(service);
                    try {

                        // Any exception from getting or calling the activation listener is
                        // ignored.
                        PredictIO.getInstance(service).getActivationListener().onActivated();
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onResponseFailure(int statusCode, String errorMessage) {
                TripTracker.setActiveTimeStamp(service, System.currentTimeMillis());
                // Only 401 counts as an activation failure; other status codes only refresh the
                // timestamp.
                if (statusCode == 401) {
                    handleActivationFailure(statusCode);
                }
            }

        };
        AppRecreationReporter.getInstance(service).fetchConfiguration(listener);
    }

    /**
     * The key is marked invalid before anything can throw, so the next Wi-Fi connection triggers
     * another check; if pausing throws, the listener is not notified.
     */
    private void handleActivationFailure(int statusCode) {
        SettingsStore.getInstance(this).setValidApiKey(false);
        try {
            ConfigChecker.pauseTracker(this);
            PredictIO.getInstance(this).getActivationListener().onActivationFailed(statusCode);
        } catch (Exception e) {
        }
    }

    /**
     * getJSONObject throws when "configuration" is missing, and then no setting is changed. After
     * that, the blocks that use getLong have their own catch, so a missing required key skips only
     * its block. Flags count as on only when their value is exactly 1.
     */
    private void applyConfiguration(JSONObject responseData) throws Exception {

        DataLogger.logDebug(responseData.toString());
        JSONObject uiConfig = responseData.getJSONObject("configuration");
        SettingsStore store = SettingsStore.getInstance(this);

        try {
            // getLong throws when the key is absent, leaving the stored server recording status
            // unchanged.
            long enabled = uiConfig.getLong("trip_recording_enabled");
            store.setServerTripRecordingStatus(enabled == 1);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        try {
            // Both keys are required. Tracking is reset only when the server's interval differs
            // from the stored one, so an unchanged interval does no work; a disabled flag stops
            // battery updates.
            long batteryReportingEnabled = uiConfig.getLong("battery_level_reporting_enabled");
            long batteryReportingInterval = uiConfig.getLong("battery_level_reporting_interval");
            if (batteryReportingEnabled == 1) {
                if (store.getBatteryReportingInterval() != batteryReportingInterval) {
                    // reset tracking
                    PredictUtils.resetTracking(this, batteryReportingInterval);
                }
            } else {
                // Battery reporting stopped from server
                // Stop if any.
                AlarmScheduler.stopBatteryUpdates(this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Registration happens only on the change from disabled to enabled and removal only on
            // the change back, so the screen receiver is not registered twice. A missing key
            // defaults to 0, which disables the check.
            if (PredictUtils.isSonyDevice()) {
                long checkStamina = uiConfig.optLong("check_sony_stamina_mode", 0);
                if (checkStamina == 1) {
                    if (!store.isSonyStaminaEnabled()) {
                        store.setSonyStaminaEnabled(true);
                        //  Register the screen event receiver
                        ScreenOnOffReceiver.register(getApplicationContext());
                    }
                } else {
                    if (store.isSonyStaminaEnabled()) {
                        // need to disable
                        // Unregister the screen off event receiver
                        store.setSonyStaminaEnabled(false);
                        ScreenOnOffReceiver.unregister(this);
                        // cancels the stamina check of Sony
                        AlarmScheduler.cancelStaminaCheck(this);
                    }
                }
            }
        } catch (Exception e) {
            // This is for Sony devices.
            e.printStackTrace();
        }

        // Absent keys leave vacated, search and parked detection enabled (default 1) but
        // device-usage checking disabled (default 0).
        store.setServerVacatedDetection(uiConfig.optLong("vacated_detection_enabled", 1) == 1);
        store.setServerSearchDetection(uiConfig.optLong("searching_detection_enabled", 1) == 1);
        store.setServerParkedDetection(uiConfig.optLong("parked_detection_enabled", 1) == 1);
        store.setDeviceUsageEnabled(uiConfig.optLong("vehicle_detection_check_device_orientation_for_usage_enabled", 0) == 1);
        // The server sends seconds; the default 3600 s is stored as 3,600,000 ms.
        store.setTripRecordingMaxMillis(uiConfig.optLong("trip_recording_max_recording_time", 3600L) * 1000);

        store.setAdvertisingTrackingEnabled(uiConfig.optLong("parked_detection_enabled", 1) == 1);
        store.setLong("max_vehicle_stop_detection_delay", uiConfig.optLong("max_vehicle_stop_detection_delay", 480L));

        boolean traveledByAirPlaneEnabled = uiConfig.optLong("traveled_by_airplane_detection_enabled", 1) == 1;
        boolean isBeingStationaryAfterArrivalEnabled = uiConfig.optLong("being_stationary_after_arrival_detection_enabled", 1) == 1;
        boolean isUserVisitingZonesDetectionEnabled = uiConfig.optLong("user_visiting_zones_detection_enabled", 1) == 1;

        store.setBoolean("traveled_by_airplane_detection_enabled", traveledByAirPlaneEnabled);
        store.setBoolean("being_stationary_after_arrival_detection_enabled", isBeingStationaryAfterArrivalEnabled);
        store.setBoolean("user_visiting_zones_detection_enabled", isUserVisitingZonesDetectionEnabled);
        store.setLong("airplane_travel_distance_threshold", uiConfig.optLong("airplane_travel_distance_threshold", 300000L));
        store.setInt("number_of_consecutive_activity_readings_for_detection", uiConfig.optInt("number_of_consecutive_activity_readings_for_detection", 3));
        store.setInt("gps_on_time_for_start_point", uiConfig.optInt("gps_on_time_for_start_point", 60));


        // Server Transport Mode Prediction Settings.
        // Settings for Transport Mode prediction on behalf of users device.

        boolean isServerTransportModePredictionEnabled = uiConfig.optLong("server_transport_mode_prediction_enabled", 0) == 1;
        int serverTriggerAtRecordStopRecordingLengthSeconds = uiConfig.optInt("server_transport_mode_prediction_recording_length_seconds", 120);
        int serverTriggerAtIntervalDelaySeconds = uiConfig.optInt("server_transport_mode_prediction_interval_delay_seconds", 300);
        store.setBoolean("server_transport_mode_prediction_enabled", isServerTransportModePredictionEnabled);
        store.setInt("server_transport_mode_prediction_recording_length_seconds", serverTriggerAtRecordStopRecordingLengthSeconds);
        store.setInt("server_transport_mode_prediction_interval_delay_seconds", serverTriggerAtIntervalDelaySeconds);

        // Acceleration and its frequency.
        boolean isAccelerationDataExpected = uiConfig.optLong("server_transport_mode_prediction_acceleration_enabled", 0) == 1;
        // Each sensor frequency below goes through PredictUtils.toIntervalMicros with the same
        // defaults, 10.0 and 10L, and the int it returns is stored.
        int accelerationFrequency = PredictUtils.toIntervalMicros(uiConfig.optDouble("server_transport_mode_prediction_acceleration_frequency", 10.0), 10L);
        store.setBoolean("server_transport_mode_prediction_acceleration_enabled", isAccelerationDataExpected);
        store.setInt("server_transport_mode_prediction_acceleration_frequency", accelerationFrequency);

        // Rotation and its frequency
        boolean isGyroScopeDataExpected = uiConfig.optLong("server_transport_mode_prediction_rotation_enabled", 0) == 1;
        int gyroscopeFrequency = PredictUtils.toIntervalMicros(uiConfig.optDouble("server_transport_mode_prediction_rotation_frequency", 10.0), 10L);
        store.setBoolean("server_transport_mode_prediction_rotation_enabled", isGyroScopeDataExpected);
        store.setInt("server_transport_mode_prediction_rotation_frequency", gyroscopeFrequency);

        // Rotation vector and its frequency
        boolean isRotationVectorDataExpected = uiConfig.optLong("server_transport_mode_prediction_rotation_vector_enabled", 0) == 1;
        int rotationVectorFrequency = PredictUtils.toIntervalMicros(uiConfig.optDouble("server_transport_mode_prediction_rotation_vector_frequency", 10.0), 10L);
        store.setBoolean("server_transport_mode_prediction_rotation_vector_enabled", isRotationVectorDataExpected);
        store.setInt("server_transport_mode_prediction_rotation_vector_frequency", rotationVectorFrequency);

        // Geomagnetic Rotation vector and frequency.
        boolean isGeomagneticRotationVectorDataExpected = uiConfig.optLong("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", 0) == 1;
        int geomagneticRotationVectorFrequency = PredictUtils.toIntervalMicros(uiConfig.optDouble("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", 10.0), 10L);
        store.setBoolean("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", isGeomagneticRotationVectorDataExpected);
        store.setInt("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", geomagneticRotationVectorFrequency);

        // Game Rotation vector and frequency.
        boolean isGameRotationVectorDataExpected = uiConfig.optLong("server_transport_mode_prediction_game_rotation_vector_enabled", 0) == 1;
        int gameRotationVectorFrequency = PredictUtils.toIntervalMicros(uiConfig.optDouble("server_transport_mode_prediction_game_rotation_vector_frequency", 10.0), 10L);
        store.setBoolean("server_transport_mode_prediction_game_rotation_vector_enabled", isGameRotationVectorDataExpected);
        store.setInt("server_transport_mode_prediction_game_rotation_vector_frequency", gameRotationVectorFrequency);


        // Azimuth pitch and roll and its frequency
        boolean isAPRDataExpected = uiConfig.optLong("server_transport_mode_prediction_azimuth_pitch_roll_enabled", 0) == 1;
        int isAPRFrequency = PredictUtils.toIntervalMicros(uiConfig.optDouble("server_transport_mode_prediction_azimuth_pitch_roll_frequency", 10.0), 10L);
        store.setBoolean("server_transport_mode_prediction_azimuth_pitch_roll_enabled", isAPRDataExpected);
        store.setInt("server_transport_mode_prediction_azimuth_pitch_roll_frequency", isAPRFrequency);

        // Pressure data and its frequency
        boolean isPressureDataExpected = uiConfig.optLong("server_transport_mode_prediction_pressure_enabled", 0) == 1;
        int pressureFrequency = PredictUtils.toIntervalMicros(uiConfig.optDouble("server_transport_mode_prediction_pressure_frequency", 10.0), 10L);
        store.setBoolean("server_transport_mode_prediction_pressure_enabled", isPressureDataExpected);
        store.setInt("server_transport_mode_prediction_pressure_frequency", pressureFrequency);


        String sensorTimeSeriesReceiveMode = uiConfig.optString("server_transport_mode_prediction_callback_mode", SettingsStore.DEFAULT_TRANSPORT_MODE);
        store.setString("server_transport_mode_prediction_callback_mode", sensorTimeSeriesReceiveMode);

        // A key that is present but empty is not stored, so the previously saved URL stays in
        // effect.
        String stmpUrl = uiConfig.optString("transport_mode_prediction_service_url", "https://api.service.example/v3/transport_mode_predictions");

        // check for stmp url and then update if not null or empty
        if (!TextUtils.isEmpty(stmpUrl)) {
            store.setString("transport_mode_prediction_service_url", stmpUrl);
        }

        store.setCellChangeGeofencingHighPrecision(uiConfig.optLong("cell_change_and_geofencing_in_high_precision_mode_enabled", 0) == 1);

        // When the delay changes, recognition is stopped, the new delay is stored, then
        // recognition is started, so the new value is in place before the restart. An unchanged
        // delay is simply stored again.
        long serverActivityDelay = uiConfig.optLong("activity_recognition_delay", 3);
        if (serverActivityDelay != store.getActivityRecognitionDelay()) {
            String message = "activity_recognition_delay_changed_on_server";

            ConfigChecker.stopActivityRecognition(this, message);
            store.setActivityRecognitionDelay(serverActivityDelay);
            ConfigChecker.startActivityRecognition(this);
        } else {
            store.setActivityRecognitionDelay(serverActivityDelay);
        }

        store.setBoolean("server_seconds_since_last_active_enabled", uiConfig.optLong("server_seconds_since_last_active_enabled", 0) == 1);
        store.setCallbackWithoutLocation(uiConfig.optLong("callback_without_location", 0) == 1);

        PredictIO.getInstance(this);

        DataLogger.logDebug("SETTING searching : " + ConfigChecker.isTripActive(this));
        DataLogger.logDebug("SETTING triprecorder : " + ConfigChecker.isTripRecording(this));
        DataLogger.logDebug("SETTING STMP : " + SettingsStore.getInstance(this).getBoolean("server_transport_mode_prediction_enabled", false));
    }


    private void reportBatteryStatus(Intent intent) {

        SettingsStore store = SettingsStore.getInstance(getApplicationContext());

        // Registering a null receiver for the sticky battery broadcast returns its last value
        // without keeping any receiver registered.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // do a battery level check.
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Percent is level over scale: level 45 with scale 50 gives 90.0.
        float batteryPct = level / (float) scale * 100;

        // A negative start level means no baseline exists yet. The first call only saves the time
        // and level and sends nothing.
        if (store.getBatteryStartLevel() < 0) {
            // fresh start
            store.setBatteryStartTimeStamp(System.currentTimeMillis());
            store.setBatteryStartLevel(batteryPct);
            return;
        }

        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

        // A full battery is treated as charging as well.
        isCharging = isCharging || status == BatteryManager.BATTERY_STATUS_FULL;

        // Plugged means the last power connect or disconnect, stamped by PIOReceiver, falls
        // between the baseline time and now. For example, baseline 1000, last change 1500 and now
        // 2000 count as plugged.
        boolean isPlugged = store.getLastChargingTimeStamp() >= store.getBatteryStartTimeStamp();
        isPlugged = isPlugged && store.getLastChargingTimeStamp() <= System.currentTimeMillis();


        // 1. status of battery
        String batteryHealth;
        // A missing extra reads as 0, which matches no case and gives an empty health string.
        switch (batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)) {
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                // failure
                batteryHealth = "unspecified failure";
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                batteryHealth = "dead";
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                batteryHealth = "good";
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                batteryHealth = "overheat";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                batteryHealth = "over voltage";
                break;
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                batteryHealth = "unknown";
                break;
            default:
                batteryHealth = "";
                break;
        }

        BatteryStats stats = new BatteryStats();
        stats.levelAtStart = store.getBatteryStartLevel();
        stats.levelAtEnd = batteryPct;
        // Elapsed time since the baseline, in milliseconds, then divided by 1000 to report it in
        // seconds.
        stats.levelCheckInterval = System.currentTimeMillis() - store.getBatteryStartTimeStamp();
        stats.levelCheckInterval = stats.levelCheckInterval / 1000;
        // The conditional applies to the whole OR, so either charging or a plug event in the
        // interval gives 1.
        stats.isRechargedInInterval = isCharging || isPlugged ? 1 : 0;
        stats.batteryCapacity = PredictUtils.getBatteryCapacity(getApplicationContext());
        stats.batteryHealth = batteryHealth;
        stats.batteryTechnology = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        stats.traggaRunning = ConfigChecker.isMainServiceRunning(this) ? 1 : 0;

        // set the beginning timestamp
        store.setBatteryStartTimeStamp(System.currentTimeMillis());
        // set the beginning level
        store.setBatteryStartLevel(batteryPct);


        AppRecreationReporter.getInstance(this).sendBatteryStats(stats);
    }

}
