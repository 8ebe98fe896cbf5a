/*
 * Persists the library's settings and small pieces of runtime state in one private
 * SharedPreferences file, reached through a lazily created process-wide instance. Each typed
 * getter reads straight from the preferences with a fixed default, and each set method writes its
 * key with apply(), so nothing is held between calls. The auto-detection and search setters also
 * send a local broadcast whose action is the key itself, so in-process listeners can react after
 * the new value is visible. Public keys with no dedicated accessor go through the generic
 * getLong/getInt/getBoolean/getString methods at the end, and trip expiry combines the stored
 * limit with the start time kept by TripTracker.
 */
package io.predict;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Registers itself as a change listener on its own preferences, so a change to any key in the
 * file, whether made here or elsewhere in the process, calls refresh().
 */
public class SettingsStore implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set by the first getInstance call and never cleared, so one store serves the rest of the
     * process.
     */
    private static SettingsStore instance;
    /**
     * Context from the first getInstance call; after construction it is used only to get the
     * LocalBroadcastManager for the two broadcasting setters.
     */
    private Context context;
    private SharedPreferences prefs;
    /**
     * Every accessor in this class reads and writes this one file, so renaming it leaves all
     * previously stored values unreachable.
     */
    private static final String PREFS_NAME = "mobi.parktag.sdk.SETTINGS";
    /**
     * Also used as the broadcast action in setAutoDetectionEnabled, so changing it changes which
     * receivers are notified.
     */
    private static final String AUTO_DETECTION_KEY = "mobi.parktag.sdk.SETTINGS.AUTO_DETECTION";
    private static final String SEARCH_KEY = "mobi.parktag.sdk.SETTINGS.SEARCH";
    private static final String PARKING_KEY = "mobi.parktag.sdk.SETTINGS.PARKING";
    private static final String ADVERT_ID_KEY = "mobi.parktag.sdk.SETTINGS.ADVERT_ID";
    private static final String FAMILIAR_VISIT_KEY = "mobi.parktag.sdk.SETTINGS.PREF_SETTINGS_FAMILIAR_VISIT";
    public static final String BATTERY_START_TIME_STAMP_KEY = "mobi.parktag.sdk.SETTINGS.PREF_BATTERY_START_TIME_STAMP";
    public static final String BATTERY_START_LEVEL_KEY = "mobi.parktag.sdk.SETTINGS.PREF_BATTERY_START_LEVEL";
    public static final String LAST_CHARGING_TIME_STAMP_KEY = "mobi.parktag.sdk.SETTINGS.PREF_LAST_CHARGING_TIME_STAMP";
    public static final String BATTERY_REPORTING_INTERVAL_KEY = "mobi.parktag.sdk.SETTINGS.PREF_BATTERY_REPORTING_INTERVAL";

    private static final String VACATED_DETECTION_STATUS_KEY = "mobi.parktag.sdk.SETTINGS.PREF_SERVER_VACATED_DETECTION_STATUS";
    private static final String SEARCH_DETECTION_STATUS_KEY = "mobi.parktag.sdk.SETTINGS.PREF_SERVER_SEARCH_DETECTION_STATUS";
    private static final String PARKED_DETECTION_STATUS_KEY = "mobi.parktag.sdk.SETTINGS.PREF_SERVER_PARKED_DETECTION_STATUS";

    /**
     * These long defaults are not passed to the boolean getters below, which hard-code their own
     * defaults; editing these constants does not change what those getters return.
     */
    public static final long DEFAULT_VACATED_DETECTION = 1L;
    public static final long DEFAULT_SEARCH_DETECTION = 1L;
    public static final long DEFAULT_PARKED_DETECTION = 1L;
    /**
     * These keys carry no file prefix and are read with getBoolean, so whatever writes them must
     * store booleans, or the matching getter throws ClassCastException.
     */
    public static final String AIRPLANE_DETECTION_ENABLED_KEY = "traveled_by_airplane_detection_enabled";
    public static final String STATIONARY_AFTER_ARRIVAL_DETECTION_ENABLED_KEY = "being_stationary_after_arrival_detection_enabled";
    public static final String USER_VISITING_ZONES_DETECTION_ENABLED_KEY = "user_visiting_zones_detection_enabled";
    public static final long DEFAULT_AIRPLANE_DETECTION = 1L;
    public static final long DEFAULT_STATIONARY_AFTER_ARRIVAL_DETECTION = 1L;
    public static final long DEFAULT_USER_VISITING_ZONES_DETECTION = 1L;
    public static final String AIRPLANE_TRAVEL_DISTANCE_THRESHOLD_KEY = "airplane_travel_distance_threshold";
    public static final long DEFAULT_AIRPLANE_TRAVEL_DISTANCE = 300000L;
    public static final String ADVERTISING_TRACKING_ENABLED_KEY = "advertising_tracking_enabled";
    public static final long DEFAULT_ADVERTISING_TRACKING = 1L;
    private static final String IS_VALID_API_KEY_KEY = "mobi.parktag.sdk.SETTINGS.IS_VALID_API_KEY";
    public static final String SERVER_TRIP_RECORDING_STATUS_KEY = "mobi.parktag.sdk.SETTINGS.PREF_SERVER_TRIP_RECORDING_STATUS";
    private static final String SERVER_SONY_STAMINA_STATUS_KEY = "mobi.parktag.sdk.SETTINGS.PREF_SERVER_SONY_STAMINA_STATUS";
    private static final String SERVER_DEVICE_USAGE_KEY = "mobi.parktag.sdk.SETTINGS.PREF_SERVER_DEVICE_USAGE";
    public static final String CALLBACK_WITHOUT_LOCATION_KEY = "callback_without_location";
    public static final long DEFAULT_DELAY_MILLIS = 210000;
    public static final String CONSECUTIVE_ACTIVITY_READINGS_KEY = "number_of_consecutive_activity_readings_for_detection";
    public static final String GPS_ON_TIME_FOR_START_POINT_KEY = "gps_on_time_for_start_point";

    /**
     * Compile-time concatenation with no separator, so the stored key is the two literals joined
     * exactly as written; changing either part orphans values already saved under the old key.
     */
    private static final String TRIP_RECORDING_STATUS_KEY =
            "mobi.parktag.sdk.SETTINGS" + "PREF_TRIP_RECORDING_STATUS";

    private static final String TRIP_RECORDING_MAX_MILLIS_KEY =
            "mobi.parktag.sdk.SETTINGS" + "PREF_TRIP_RECORDING_MAX_MILLIS";
    /**
     * 3600 seconds times 1000 gives the 3,600,000 ms that getTripRecordingMaxMillis returns when
     * unset, though that getter uses its own literal rather than this constant.
     */
    public static final long DEFAULT_TRIP_RECORDING_MAX_SECONDS = 3600L;
    public static final long DEFAULT_MAX_VEHICLE_STOP_DETECTION_DELAY = 480L;
    public static final String MAX_VEHICLE_STOP_DETECTION_DELAY_KEY = "max_vehicle_stop_detection_delay";

    private static final String PAUSE_TRIP_RECORDING_ON_MIN_BATTERY_KEY =
            "mobi.parktag.sdk.SETTINGS" + "PREF_PAUSE_TRIP_RECORDING_ON_MIN_BATTERY";

    /**
     * Returned by getPauseTripRecordingOnMinBattery when no level is stored.
     */
    public static final float DEFAULT_FLOAT_ZERO = 0f;

    // Identifier that enables and disables transport mode prediction.
    public static final String TRANSPORT_MODE_PREDICTION_ENABLED_KEY =
            "server_transport_mode_prediction_enabled";

    public static final String TRANSPORT_MODE_PREDICTION_RECORDING_LENGTH_KEY =
            "server_transport_mode_prediction_recording_length_seconds";

    public static final String TRANSPORT_MODE_PREDICTION_INTERVAL_DELAY_KEY =
            "server_transport_mode_prediction_interval_delay_seconds";

    // Identifier for the URL that should be used for transport mode prediction.
    public static final String TRANSPORT_MODE_PREDICTION_SERVICE_URL_KEY =
            "transport_mode_prediction_service_url";

    // Identifier for the base URL of the API server, which every other report is sent to.
    public static final String API_BASE_URL_KEY = "api_base_url";
    public static final String DEFAULT_API_BASE_URL = "https://api.service.example/v3/";

    // Identifiers for each type of sensor reading that can be enabled / disabled for recording.
  public static final String TRANSPORT_MODE_PREDICTION_ACCELERATION_ENABLED_KEY =
            "server_transport_mode_prediction_acceleration_enabled";
    public static final String TRANSPORT_MODE_PREDICTION_ACCELERATION_FREQUENCY_KEY =
            "server_transport_mode_prediction_acceleration_frequency";
    public static final String TRANSPORT_MODE_PREDICTION_ROTATION_ENABLED_KEY =
            "server_transport_mode_prediction_rotation_enabled";
    public static final String TRANSPORT_MODE_PREDICTION_ROTATION_FREQUENCY_KEY =
            "server_transport_mode_prediction_rotation_frequency";
    public static final String TRANSPORT_MODE_PREDICTION_ROTATION_VECTOR_ENABLED_KEY =
            "server_transport_mode_prediction_rotation_vector_enabled";
    public static final String TRANSPORT_MODE_PREDICTION_ROTATION_VECTOR_FREQUENCY_KEY =
            "server_transport_mode_prediction_rotation_vector_frequency";
    public static final String TRANSPORT_MODE_PREDICTION_GEOMAGNETIC_ROTATION_VECTOR_ENABLED_KEY =
            "server_transport_mode_prediction_geomagnetic_rotation_vector_enabled";
    public static final String TRANSPORT_MODE_PREDICTION_GEOMAGNETIC_ROTATION_VECTOR_FREQUENCY_KEY =
            "server_transport_mode_prediction_geomagnetic_rotation_vector_frequency";
    public static final String TRANSPORT_MODE_PREDICTION_GAME_ROTATION_VECTOR_ENABLED_KEY =
            "server_transport_mode_prediction_game_rotation_vector_enabled";
    public static final String TRANSPORT_MODE_PREDICTION_GAME_ROTATION_VECTOR_FREQUENCY_KEY =
            "server_transport_mode_prediction_game_rotation_vector_frequency";
    public static final String TRANSPORT_MODE_PREDICTION_AZIMUTH_PITCH_ROLL_ENABLED_KEY =
            "server_transport_mode_prediction_azimuth_pitch_roll_enabled";
    public static final String TRANSPORT_MODE_PREDICTION_AZIMUTH_PITCH_ROLL_FREQUENCY_KEY =
            "server_transport_mode_prediction_azimuth_pitch_roll_frequency";
    public static final String TRANSPORT_MODE_PREDICTION_PRESSURE_ENABLED_KEY =
            "server_transport_mode_prediction_pressure_enabled";
    public static final String TRANSPORT_MODE_PREDICTION_PRESSURE_FREQUENCY_KEY =
            "server_transport_mode_prediction_pressure_frequency";
    public static final String SECONDS_SINCE_LAST_ACTIVE_ENABLED_KEY =
            "server_seconds_since_last_active_enabled";
    public static final String TRANSPORT_MODE_PREDICTION_CALLBACK_MODE_KEY =
            "server_transport_mode_prediction_callback_mode";
    /**
     * Evaluated once when this class initialises, from the label of the CAR constant, so
     * ActivityMode must be loadable whenever this class is.
     */
    public static final String DEFAULT_TRANSPORT_MODE = ActivityMode.CAR.getLabel();
    public static final long DEFAULT_TRANSPORT_MODE_PREDICTION_ENABLED = 0L;
    public static final int DEFAULT_TRANSPORT_MODE_PREDICTION_RECORDING_LENGTH_SECONDS = 120;
    public static final int DEFAULT_TRANSPORT_MODE_PREDICTION_INTERVAL_DELAY_SECONDS = 300;
    public static final long DEFAULT_SENSOR_FREQUENCY = 10L;
    public static final int DEFAULT_PREDICTION_LIMIT = 10000;
    public static final long DEFAULT_ACTIVITY_RECOGNITION_DELAY = 3L;
    /**
     * Like the keys below, this has no file prefix, so it must stay distinct from every other key
     * in the same file.
     */
    private static final String ACTIVITY_RECOGNITION_DELAY_KEY =
            "PREF_SERVER_ACTIVITY_RECOGNITION_DELAY";

    private static final String CELL_CHANGE_GEOFENCING_HIGH_PRECISION_KEY =
            "PREF_SERVER_CELL_CHANGE_AND_GEOFENCING_IN_HIGH_PRECISION_MODE_ENABLED";

    private static final String LAST_CELL_ID_KEY =
            "PREF_LAST_CELL_ID";

    private static final String LAST_CELL_LOCATION_KEY =
            "PREF_LAST_CELL_LOCATION";

    /**
     * Private so instances come only from getInstance; the preferences must be opened before the
     * listener is registered and before refresh() runs.
     */
    private SettingsStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
        refresh();
    }


    /**
     * Only the context passed on the first call is kept; contexts passed on later calls are
     * ignored.
     */
    public static SettingsStore getInstance(Context context) {
        if (null == instance) {
            instance = new SettingsStore(context);
        }
        return instance;
    }

    /**
     * Calls the two setters in order, so two broadcasts go out, first the auto-detection one and
     * then the search one.
     */
    public void resetDetectionFlags() {
        setAutoDetectionEnabled(false);
        setSearchEnabled(false);
    }

    public void refresh() {
        // Nothing cached; values are read from the preferences on demand.
    }

    /**
     * Defaults to false, so auto-detection stays off until something stores true.
     */
    public boolean isAutoDetectionEnabled() {
        return prefs.getBoolean(AUTO_DETECTION_KEY, false);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so a receiver of
     * the broadcast that calls isAutoDetectionEnabled already sees the new value.
     */
    public void setAutoDetectionEnabled(boolean enabled) {
        prefs.edit().putBoolean(AUTO_DETECTION_KEY, enabled).apply();
        // The intent carries no extras; receivers learn only that the key changed and must read
        // the value back through this store.
        Intent intent = new Intent(AUTO_DETECTION_KEY);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public boolean isSearchEnabled() {
        return prefs.getBoolean(SEARCH_KEY, false);
    }

    /**
     * Same write-then-broadcast order as setAutoDetectionEnabled, using the search key as the
     * action.
     */
    public void setSearchEnabled(boolean enabled) {
        prefs.edit().putBoolean(SEARCH_KEY, enabled).apply();
        Intent intent = new Intent(SEARCH_KEY);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * The three server detection flags default to true, unlike the local auto-detection and search
     * flags, which default to false.
     */
    public boolean isServerVacatedDetection() {
        return prefs.getBoolean(VACATED_DETECTION_STATUS_KEY, true);
    }

    public void setServerVacatedDetection(boolean enabled) {
        prefs.edit().putBoolean(VACATED_DETECTION_STATUS_KEY, enabled).apply();
    }


    public boolean isServerSearchDetection() {
        return prefs.getBoolean(SEARCH_DETECTION_STATUS_KEY, true);
    }

    public void setServerSearchDetection(boolean enabled) {
        prefs.edit().putBoolean(SEARCH_DETECTION_STATUS_KEY, enabled).apply();
    }


    public boolean isServerParkedDetection() {
        return prefs.getBoolean(PARKED_DETECTION_STATUS_KEY, true);
    }

    /**
     * Reads a key with no file prefix and defaults to true, so the detection counts as enabled
     * until false is stored.
     */
    public boolean isAirplaneDetectionEnabled() {
        return prefs.getBoolean(AIRPLANE_DETECTION_ENABLED_KEY, true);
    }

    public boolean isStationaryAfterArrivalDetectionEnabled() {
        return prefs.getBoolean(STATIONARY_AFTER_ARRIVAL_DETECTION_ENABLED_KEY, true);
    }

    public boolean isUserVisitingZonesDetectionEnabled() {
        return prefs.getBoolean(USER_VISITING_ZONES_DETECTION_ENABLED_KEY, true);
    }

    /**
     * Returns DEFAULT_AIRPLANE_TRAVEL_DISTANCE when unset; the stored value must be a long, not an
     * int.
     */
    public long getAirplaneTravelDistanceThreshold() {
        return prefs.getLong(AIRPLANE_TRAVEL_DISTANCE_THRESHOLD_KEY, DEFAULT_AIRPLANE_TRAVEL_DISTANCE);
    }

    public void setServerParkedDetection(boolean enabled) {
        prefs.edit().putBoolean(PARKED_DETECTION_STATUS_KEY, enabled).apply();
    }

    public void setAdvertisingTrackingEnabled(boolean enabled) {
        prefs.edit().putBoolean(ADVERTISING_TRACKING_ENABLED_KEY, enabled).apply();
    }

    /**
     * Defaults to false.
     */
    public boolean isAdvertisingTrackingEnabled() {
        return prefs.getBoolean(ADVERTISING_TRACKING_ENABLED_KEY, false);
    }

    public void setParking(String value) {
        prefs.edit().putString(PARKING_KEY, value).apply();
    }

    /**
     * Returns an empty string when unset, so callers cannot tell a missing value from a stored
     * empty one.
     */
    public String getParking() {
        return prefs.getString(PARKING_KEY, "");
    }

    public void setFamiliarVisit(String value) {
        prefs.edit().putString(FAMILIAR_VISIT_KEY, value).apply();
    }

    public String getFamiliarVisit() {
        return prefs.getString(FAMILIAR_VISIT_KEY, "");
    }

    /**
     * Writes an empty string rather than removing the key, which getFamiliarVisit reports the same
     * way as a value that was never set.
     */
    public void clearFamiliarVisit() {
        prefs.edit().putString(FAMILIAR_VISIT_KEY, "").apply();
    }

    /**
     * Fires for every key change in this file, including writes made by this class's own setters.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        refresh();
    }

    /**
     * Defaults to false, so the key counts as invalid until true is stored.
     */
    public boolean isValidApiKey() {
        return prefs.getBoolean(IS_VALID_API_KEY_KEY, false);
    }

    public void setValidApiKey(boolean enabled) {
        prefs.edit().putBoolean(IS_VALID_API_KEY_KEY, enabled).apply();
    }

    public void setBatteryStartTimeStamp(long timeStamp) {
        prefs.edit().putLong(BATTERY_START_TIME_STAMP_KEY, timeStamp).apply();
    }

    public void setBatteryStartLevel(float level) {
        prefs.edit().putFloat(BATTERY_START_LEVEL_KEY, level).apply();
    }

    public void setLastChargingTimeStamp(long timeStamp) {
        prefs.edit().putLong(LAST_CHARGING_TIME_STAMP_KEY, timeStamp).apply();
    }

    /**
     * Returns -1 when no start time was stored, letting callers tell a missing record from a real
     * timestamp.
     */
    public long getBatteryStartTimeStamp() {
        return prefs.getLong(BATTERY_START_TIME_STAMP_KEY, -1L);
    }

    /**
     * Returns -1 when no start level was stored.
     */
    public float getBatteryStartLevel() {
        return prefs.getFloat(BATTERY_START_LEVEL_KEY, -1f);
    }

    public long getLastChargingTimeStamp() {
        return prefs.getLong(LAST_CHARGING_TIME_STAMP_KEY, -1L);
    }

    public void setBatteryReportingInterval(long interval) {
        prefs.edit().putLong(BATTERY_REPORTING_INTERVAL_KEY, interval).apply();
    }

    public long getBatteryReportingInterval() {
        // Returns -1 when no interval was stored.
        return prefs.getLong(BATTERY_REPORTING_INTERVAL_KEY, -1);
    }

    /**
     * Uses a different key from isTripRecordingEnabled, so the server flag and the local flag are
     * stored and changed independently; both default to false.
     */
    public boolean isServerTripRecordingEnabled() {
        return prefs.getBoolean(SERVER_TRIP_RECORDING_STATUS_KEY, false);
    }

    public void setServerTripRecordingStatus(boolean enabled) {
        prefs.edit().putBoolean(SERVER_TRIP_RECORDING_STATUS_KEY, enabled).apply();
    }

    public boolean isTripRecordingEnabled() {
        return prefs.getBoolean(TRIP_RECORDING_STATUS_KEY, false);
    }

    public void setTripRecordingEnabled(boolean enabled) {
        prefs.edit().putBoolean(TRIP_RECORDING_STATUS_KEY, enabled).apply();
    }

    /**
     * Since each server flag defaults to true, this returns true only after all three have been
     * stored as false; for example, with parked still unset, the last term is false and the result
     * is false.
     */
    public boolean allServerDetectionDisabled() {
        return !isServerVacatedDetection()
                && !isServerSearchDetection()
                && !isServerParkedDetection();
    }

    /**
     * Returns 3 when nothing is stored; the stored value must be a long.
     */
    public long getActivityRecognitionDelay() {
        return prefs.getLong(ACTIVITY_RECOGNITION_DELAY_KEY, DEFAULT_ACTIVITY_RECOGNITION_DELAY);
    }

    public void setActivityRecognitionDelay(long delay) {
        prefs.edit().putLong(ACTIVITY_RECOGNITION_DELAY_KEY, delay).apply();
    }

    /**
     * Defaults to false.
     */
    public boolean isCellChangeGeofencingHighPrecision() {
        return prefs.getBoolean(CELL_CHANGE_GEOFENCING_HIGH_PRECISION_KEY, false);
    }

    public void setCellChangeGeofencingHighPrecision(boolean enabled) {
        prefs.edit().putBoolean(CELL_CHANGE_GEOFENCING_HIGH_PRECISION_KEY, enabled).apply();
    }

    public boolean isSonyStaminaEnabled() {
        return prefs.getBoolean(SERVER_SONY_STAMINA_STATUS_KEY, false);
    }

    public void setSonyStaminaEnabled(boolean enabled) {
        prefs.edit().putBoolean(SERVER_SONY_STAMINA_STATUS_KEY, enabled).apply();
    }

    /**
     * Returns an empty string when no advertising id was stored.
     */
    public String getAdvertId() {
        return prefs.getString(ADVERT_ID_KEY, "");
    }

    public void setAdvertId(String advertId) {
        prefs.edit().putString(ADVERT_ID_KEY, advertId).apply();
    }

    public boolean isDeviceUsageEnabled() {
        return prefs.getBoolean(SERVER_DEVICE_USAGE_KEY, false);
    }

    public void setDeviceUsageEnabled(boolean enabled) {
        prefs.edit().putBoolean(SERVER_DEVICE_USAGE_KEY, enabled).apply();
    }

    public void setCallbackWithoutLocation(boolean enabled) {
        prefs.edit().putBoolean(CALLBACK_WITHOUT_LOCATION_KEY, enabled).apply();
    }

    public boolean isCallbackWithoutLocation() {
        // Defaults to false.
        return prefs.getBoolean(CALLBACK_WITHOUT_LOCATION_KEY, false);
    }

    public void setTripRecordingMaxMillis(long millis) {
        prefs.edit().putLong(TRIP_RECORDING_MAX_MILLIS_KEY, millis).apply();
    }

    public long getTripRecordingMaxMillis() {
        // Returns 3,600,000 when unset; isTripRecordingExpired adds this value to a start time and
        // compares the sum with System.currentTimeMillis().
        return prefs.getLong(TRIP_RECORDING_MAX_MILLIS_KEY, 3600000L);
    }

    public void setPauseTripRecordingOnMinBattery(float level) {
        prefs.edit().putFloat(PAUSE_TRIP_RECORDING_ON_MIN_BATTERY_KEY, level).apply();
    }

    public float getPauseTripRecordingOnMinBattery() {
        // Returns 0 when no level was stored.
        return prefs.getFloat(PAUSE_TRIP_RECORDING_ON_MIN_BATTERY_KEY, DEFAULT_FLOAT_ZERO);
    }

    public void setLastCellId(String cellId) {
        prefs.edit().putString(LAST_CELL_ID_KEY, cellId).apply();
    }

    public String getLastCellId() {
        // Unlike the other string getters here, this returns null when unset, so callers must
        // check for null.
        return prefs.getString(LAST_CELL_ID_KEY, null);
    }

    public void setLastCellLocation(String location) {
        prefs.edit().putString(LAST_CELL_LOCATION_KEY, location).apply();
    }

    public String getLastCellLocation() {
        // Returns null when unset, as getLastCellId does.
        return prefs.getString(LAST_CELL_LOCATION_KEY, null);
    }

    /**
     * Takes the trip start time from the TripTracker singleton, adds the stored maximum and
     * subtracts the current time; for example, start 1,000,000 with the 3,600,000 default gives
     * delta 0 at now 4,600,000 (not expired) and delta -1 at 4,600,001 (expired).
     */
    public boolean isTripRecordingExpired() {
        long start = TripTracker.getInstance().getTripStartTime();
        long delta = start + getTripRecordingMaxMillis() - System.currentTimeMillis();

        // A delta of exactly zero still counts as not expired; only a negative delta means the
        // limit has passed.
        if (delta >= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The generic accessors take any key, including the public constants that have no dedicated
     * method; reading a key stored under another type throws ClassCastException, so each key must
     * always be read and written with the same type.
     */
    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    /**
     * Storing an int under a key later read with getLong, or the reverse, makes that read throw
     * ClassCastException.
     */
    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Writes with apply(), like the dedicated setters, so the value is visible to readers at once.
     */
    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * The supplied default is returned only when the key is absent from the file.
     */
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }
}
