/*
 * Keeps the state of the current trip in one shared instance. That state includes a sliding window
 * of detected activities used to decide when consecutive readings agree, trip start and end times
 * and locations, parking and alarm timing, zones, and hit counts. Callers feed readings through
 * recordActivity and update times, locations and flags through setters; buildTripSegment then
 * turns this state into a PIOTripSegment. Some values live outside the instance: pendingSegment
 * and lastDetectedType are static, and timestamps, last seen activity and custom parameters sit in
 * SharedPreferences. So resetTracker, which replaces the instance and clears one preferences file,
 * leaves the static fields and the custom parameters untouched.
 */
package io.predict;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.DetectedActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Singleton that surfaces information about
 * an ongoing trip.
 */
public class TripTracker {

    /**
     * Used when the settings store has no value for the number of consecutive readings.
     */
    public static final int DEFAULT_READINGS = 3;
    public static final long FIVE_MINUTES_MS = (5 * 60 * 1000);

    /**
     * resetTracker clears the STORE_PREFS file. The WEBHOOK_PREFS file holds the custom parameters
     * and is not cleared there.
     */
    private static final String STORE_PREFS = "mobi.parktag.sdk.STORE";
    private static final String WEBHOOK_PREFS = "mobi.parktag.sdk.WEBHOOK_STORE";
    // variable tracking the most recent detected activities
    private ArrayList<DetectedActivity> recentActivities = new ArrayList<>();

    /**
     * Set through setReadingsActive, which also empties the activity window.
     */
    private boolean readingsActive = false;
    private ActivityMode activityType = ActivityMode.UNDETERMINED;

    private boolean inParking = false;

    private boolean stopped = false;
    private boolean stationary = false;
    private boolean endLocationSet = false;
    private boolean notified = false;


    /**
     * Trip start timestamp in milliseconds
     */
    private long tripStartTime = System.currentTimeMillis();
    private String sessionId = null;
    /**
     * Both locations start as empty placeholder objects, never null. endLocationSet records
     * whether a real end location has been supplied.
     */
    private Location startLocation = new Location("startLocation");
    private Location endLocation = new Location("endLocation");
    private long tripEndTime = 0;
    /**
     * Time in milliseconds until which parking holds; 0 whenever not parking.
     */
    private long parkingUntil = 0;
    private long lastActiveTime = 0;
    /**
     * 0 means no alarm has been set; see isAlarmDue.
     */
    private long alarmTime = 0;
    private PIOZone departureZone;
    private PIOZone arrivalZone;
    private ArrayList<LocationCluster> zones = new ArrayList<>();
    /**
     * Each holds at most one current cluster, which setZones appends again after replacing the
     * zone list.
     */
    private LocationCluster parkingZone, mapZone;

    private String uuid;
    /**
     * Counted by incrementHits and incrementTotal and turned into a percentage by getHitRate.
     */
    private int hitCount = 0, totalCount = 0;

    private Gson gson = new Gson();
    private HashMap<String, String> customParams;

    // segment set from outside, used as the base of buildPendingSegment
    private static PIOTripSegment pendingSegment;

    private static TripTracker instance;

    /**
     * Building a tracker calls reset on the TrackingStateMachine and ParkingDetector instances.
     * Both the first getInstance call and every resetTracker therefore reset them as well.
     */
    private TripTracker() {
        TrackingStateMachine.getInstance().reset();
        ParkingDetector.getInstance().reset();
    }

    /**
     * Singleton.
     *
     * @return singleton instance.
     */
    public static synchronized TripTracker getInstance() {
        if (instance == null) {
            instance = new TripTracker();
        }
        return instance;
    }

    /**
     * Stored in a static field, so the value survives resetTracker.
     */
    public static void setPendingSegment(PIOTripSegment tripSegment) {
        pendingSegment = tripSegment;
    }

    public void setDepartureZone(PIOZone departureZone) {
        this.departureZone = departureZone;
    }

    public void setArrivalZone(PIOZone arrivalZone) {
        this.arrivalZone = arrivalZone;
    }

    /**
     * Static, so the last consensus result is kept across resetTracker.
     */
    private static int lastDetectedType = -1;

    /**
     * Populates the local variable that keep track
     * of recent detected activities for consensus checking.
     * <p/>
     * returns the type of activity if there is consensus.
     *
     * @return detected activity type or -1 if no consensus.
     */
    public int recordActivity(Context context, DetectedActivity detectedActivity) {
        // The window holds at most requiredReadings entries. TILTING readings are dropped before
        // entering it, nothing is decided until it is full, and after that each new reading pushes
        // out the oldest. With 3 required, a window of [STILL, IN_VEHICLE, IN_VEHICLE] plus a new
        // IN_VEHICLE drops STILL; all three then match and IN_VEHICLE is returned. A single
        // mismatch gives -1.
        int requiredReadings = getRequiredReadings(context);
        int activityType = detectedActivity.getType();

        if (activityType == DetectedActivity.TILTING) {
            return -1;
        }

        recentActivities.add(detectedActivity);

        // if we dont have have enough activity samples then
        // auto return -1 and collect more data.
        if (recentActivities.size() < requiredReadings) {
            return -1;
        }

        // Once the window is full, the oldest entry is dropped after each add, so with an
        // unchanged setting it holds exactly requiredReadings entries.
        if (recentActivities.size() > requiredReadings) {
            recentActivities.remove(0);
        }

        // here we have a full sized recent activities array
        // so we need to verify consensus.
        for (int i = 0; i < recentActivities.size() - 1; i++) {
            if (detectedActivity.getType() != recentActivities.get(i).getType()) {
                // no consensus yet
                activityType = -1;
                break;
            }
        }

        // Updated only when the window was full. TILTING readings and the early return leave the
        // previous value in place.
        lastDetectedType = activityType;
        return lastDetectedType;
    }

    private int getRequiredReadings(Context context) {
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        // Read from SettingsStore on every call, so a changed setting takes effect with the next
        // reading.
        return settingsStore.getInt("number_of_consecutive_activity_readings_for_detection", DEFAULT_READINGS);
    }

    /**
     * Divides the summed confidence by the required count, not by the number of readings held, so
     * a partly filled window scores lower. For example, confidences 90 and 60 with 3 required give
     * 150 / 3 = 50; integer division drops any fraction.
     */
    public int getAverageConfidence(Context context) {
        int confidence = 0;
        for (DetectedActivity ac : recentActivities) {
            confidence = confidence + ac.getConfidence();
        }
        return confidence / getRequiredReadings(context);
    }

    /**
     * Empties the window and restarts the trip clock at the current time. restartTrip below has
     * the same effect, going through setStopped.
     */
    public void markStopped() {
        recentActivities.clear();
        stopped = true;
        setTripStartTime(System.currentTimeMillis());
    }

    public void restartTrip() {
        recentActivities.clear();
        setStopped(true);
        setTripStartTime(System.currentTimeMillis());

    }

    /**
     * Unlike recordActivity, this adds nothing and checks the whole window against its first
     * entry. It returns the agreed type when all entries match. It returns -1 when the window is
     * empty or the entries disagree, and -2 when some readings are held but fewer than required.
     */
    public int getConsensusActivity(final Context context) {
        int typeToReturn = -1;
        if (recentActivities.size() >= getRequiredReadings(context)) {
            typeToReturn = recentActivities.get(0).getType();
            // here we have a full sized recent activities array
            // so we need to verify consensus.
            for (DetectedActivity ac : recentActivities) {
                if (typeToReturn != ac.getType()) {
                    // no consensus yet
                    typeToReturn = -1;
                    break;
                }
            }
        } else if (recentActivities.size() > 0) {
            typeToReturn = -2;
        }
        return typeToReturn;
    }

    public ArrayList<DetectedActivity> getRecentActivities() {
        // Returns the live list, so changes made by a caller alter the window itself.
        return recentActivities;
    }

    public void setRecentActivities(ArrayList<DetectedActivity> recentActivities) {
        // Keeps the caller's list itself, so later recordActivity calls modify that same list.
        this.recentActivities = recentActivities;
    }

    public void setReadingsActive(boolean readingsActive) {
        this.readingsActive = readingsActive;
        clearActivities();
    }

    public boolean isInParking() {
        return inParking;
    }

    public void setParking(boolean inParking, long timeInMillis) {
        // Only a switch from not parking to parking moves tripEndTime to 40000 ms (40 seconds)
        // before now. Further calls while already parking leave the end time alone. timeInMillis
        // is kept as parkingUntil only while parking.
        if (!this.inParking && inParking) {
            // if status is switching to parking then reduce trip end time accordingly
            setTripEndTime(System.currentTimeMillis() - 40000);
        }
        this.inParking = inParking;
        if (this.inParking) {
            this.parkingUntil = timeInMillis;
        } else {
            this.parkingUntil = 0;
        }
    }

    public long getTripEndTime() {
        return tripEndTime;
    }

    public boolean isParkingExpiring() {
        // True when less than one minute of parking remains. When not parking, parkingUntil is 0,
        // the difference is negative, and this returns true.
        return (parkingUntil - System.currentTimeMillis()) < (1000 * 60);
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void setActivityType(ActivityMode activityType) {
        this.activityType = activityType;
    }

    public ActivityMode getActivityType() {
        return activityType;
    }

    public long getTripStartTime() {
        return tripStartTime;
    }

    public void setTripStartTime(long tripStartTime) {
        this.tripStartTime = tripStartTime;
    }

    public void setTripEndTime(long tripEndTime) {
        this.tripEndTime = tripEndTime;
    }

    public long getTripDuration() {
        // Measured against the current time, for a trip still running. getCompletedDuration uses
        // the stored end time instead, so it is negative while tripEndTime is still 0.
        return System.currentTimeMillis() - tripStartTime;
    }

    public long getCompletedDuration() {
        return (tripEndTime - tripStartTime);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(Location startLocation) {
        this.startLocation = startLocation;
    }

    public Location getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(Location endLocation) {
        // Also marks the end location as set, which buildTripSegment checks before including it.
        setEndLocationSet(true);
        this.endLocation = endLocation;
    }

    public synchronized void resetTracker(Context context, String log) {
        // Replaces the static instance with a fresh tracker, but references obtained earlier still
        // point to the old object. It clears the STORE_PREFS file, removing the active timestamp,
        // active interval and last seen activity. It leaves the webhook file with the custom
        // parameters, and the static pendingSegment and lastDetectedType, untouched.
        DataLogger.logDebug("TRACKER RESET:" + log);
        instance = null;
        instance = new TripTracker();
        SharedPreferences.Editor edit = context.getSharedPreferences("mobi.parktag.sdk.STORE", Context.MODE_PRIVATE).edit();
        edit.clear().apply();
        System.gc();
    }

    public void clearActivities() {
        recentActivities.clear();
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    @Override
    public String toString() {
        return "";
    }

    public boolean isRecentlyActive() {
        // True only within five minutes after lastActiveTime; with the initial 0 it is false.
        return (System.currentTimeMillis() - lastActiveTime) < FIVE_MINUTES_MS;
    }

    public ArrayList<LocationCluster> getZones() {
        return zones;
    }

    public void setZones(ArrayList<LocationCluster> zones) {
        // Copies the given list, then appends the current map and parking zones so that those two
        // survive a replacement of the zone list.
        this.zones = new ArrayList<>();
        this.zones.addAll(zones);

        if (mapZone != null) {
            this.zones.add(mapZone);
        }

        if (parkingZone != null) {
            this.zones.add(parkingZone);
        }
        DataLogger.logDebug("Zones Updated " + this.zones.size());
    }

    public void updateParkingZone(double lat, double lng) {
        // Removes the previous parking cluster, if any, before appending a new one at lat/lng
        // stamped with the current time.
        this.zones.remove(parkingZone);
        parkingZone = (
                new LocationCluster(LocationCluster.ClusterKind.PARKING, new GeoPoint(lat, lng,
                        System.currentTimeMillis(), 0F)));
        this.zones.add(parkingZone);

    }

    public void updateMapZone(double lat, double lng) {
        // Works like updateParkingZone, for the single map cluster.
        this.zones.remove(mapZone);
        mapZone = (
                new LocationCluster(LocationCluster.ClusterKind.MAP, new GeoPoint(lat, lng,
                        System.currentTimeMillis(), 0F)));
        this.zones.add(mapZone);
    }

    public int getHitRate() {
        // An integer percentage, rounded down: 7 hits out of 9 give 700 / 9 = 77. The result is 0
        // when nothing has been counted.
        if (totalCount == 0) {
            return 0;
        }
        try {
            return (hitCount * 100) / totalCount;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void incrementHits() {
        hitCount++;
    }

    public void incrementTotal() {
        totalCount++;
    }

    public void setAlarm(long triggerTime) {
        // Only the time of day is logged, in the default time zone, not the date.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        DataLogger.logDebug("Alarm set for " + simpleDateFormat.format(new Date(triggerTime)));
        alarmTime = triggerTime;
    }

    public boolean isAlarmDue() {
        // An alarm becomes due only once more than five minutes have passed after its trigger
        // time: one set for 10:00:00 is due after 10:05:00. The value 0 means no alarm.
        if (alarmTime == 0) {
            return false;
        } else {
            return (System.currentTimeMillis() - alarmTime - FIVE_MINUTES_MS) > 0;
        }
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public boolean isNotified() {
        return notified;
    }

    public boolean isStationary() {
        return stationary;
    }

    public void setStationary(boolean stationary) {
        this.stationary = stationary;
    }

    public boolean isEndLocationSet() {
        return endLocationSet;
    }

    public void setEndLocationSet(boolean endLocationSet) {
        this.endLocationSet = endLocationSet;
    }

    public PIOTripSegment buildTripSegment(Context context) {
        // Reads the callback-without-location setting on every build; when it is on, both
        // locations are null. The end location is included only after setEndLocation has been
        // called. The transport mode comes from the activity type, and continuation is always
        // false here.
        boolean excludeLocations = SettingsStore.getInstance(context).isCallbackWithoutLocation();
        return new PIOTripSegment(
                uuid,
                PredictUtils.dateFromMillis(tripStartTime),
                excludeLocations ? null : startLocation,
                PredictUtils.dateFromMillis(tripEndTime),
                excludeLocations ? null : (endLocationSet ? endLocation : null),
                getActivityType().toTransportationMode(),
                departureZone,
                arrivalZone,
                false);
    }

    public PIOTripSegment buildPendingSegment(Boolean continuation) {
        // Copies the stored pending segment field by field, using the given continuation flag.
        // Returns null when no pending segment has been set.
        if (pendingSegment==null) {
            return null;
        }
        return new PIOTripSegment(pendingSegment.UUID,
                pendingSegment.departureTime,
                pendingSegment.departureLocation,
                pendingSegment.arrivalTime,
                pendingSegment.arrivalLocation,
                pendingSegment.transportationMode,
                pendingSegment.departureZone,
                pendingSegment.arrivalZone,
                continuation);
    }

    public String getUuid() {
        return uuid;
    }

    public void generateUuid(Context context) {
        // The key is built from the current trip start time, so call this after that start time is
        // set, or the key reflects the earlier one.
        uuid = PredictUtils.buildKey(context, getTripStartTime());
    }

    public int getLastDetectedType() {
        return lastDetectedType;
    }

    public void addCustomParam(Context context, String paramName, String paramValue) {
        // If the map has not been loaded yet, it starts empty here. Saving then writes just this
        // map over whatever was stored; calling getCustomParams first keeps the stored entries.
        // Every call saves the full map as JSON.
        if (customParams == null) {
            customParams = new HashMap<>();
        }
        customParams.put(paramName, paramValue);
        saveCustomParams(context);
    }

    private void saveCustomParams(Context context) {
        SharedPreferences storePrefs = getWebhookPrefs(context);
        String json = gson.toJson(customParams);
        storePrefs.edit().putString(CUSTOM_PARAMS_KEY, json).apply();
    }


    public HashMap<String, String> getCustomParams(Context context) {
        // Loads the map once from the webhook preferences and caches it; a missing or empty JSON
        // string gives an empty map. The cached map itself is returned.
        if (customParams == null) {
            SharedPreferences storePrefs = getWebhookPrefs(context);
            String json = storePrefs.getString(CUSTOM_PARAMS_KEY, "");
            if (TextUtils.isEmpty(json)) {
                customParams = new HashMap<>();
            } else {
                customParams = gson.fromJson(json, new TypeToken<HashMap<String, String>>() {
                }.getType());
            }
        }
        return customParams;
    }

    private static SharedPreferences getStorePrefs(Context context) {
        return context.getSharedPreferences(STORE_PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getWebhookPrefs(Context context) {
        return context.getSharedPreferences(WEBHOOK_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Every key carries the STORE_PREFS name as a prefix, although CUSTOM_PARAMS_KEY is stored in
     * the webhook file.
     */
    private static final String ACTIVE_TIME_STAMP_KEY = STORE_PREFS + ".APP_ACTIVE_TIME_STAMP";
    private static final String ACTIVE_INTERVAL_KEY = STORE_PREFS + ".APP_ACTIVE_INTERVAL";
    private static final String LAST_SEEN_ACTIVITY_KEY = STORE_PREFS + ".LAST_SEEN_ACTIVITY";
    private static final String CUSTOM_PARAMS_KEY = STORE_PREFS + ".PREF_CUSTOM_PARAMS_MAP";

    public static long getActiveTimeStamp(Context c) {
        // -1 when nothing has been stored.
        return getStorePrefs(c).getLong(ACTIVE_TIME_STAMP_KEY, -1);
    }

    public static void setActiveTimeStamp(Context c, long timeStamp) {
        getStorePrefs(c).edit().putLong(ACTIVE_TIME_STAMP_KEY, timeStamp).apply();
    }

    public static void setActiveInterval(Context c, long interval) {
        getStorePrefs(c).edit().putLong(ACTIVE_INTERVAL_KEY, interval).apply();
    }

    public static long getActiveInterval(Context c) {
        // 0 when nothing has been stored.
        return getStorePrefs(c).getLong(ACTIVE_INTERVAL_KEY, 0);
    }

    public static String getLastSeenActivity(Context c) {
        // Stored as the activity name from PredictUtils.activityName, not as the int code;
        // defaults to the name for STILL.
        return getStorePrefs(c).getString(LAST_SEEN_ACTIVITY_KEY, PredictUtils.activityName(DetectedActivity.STILL));
    }


    public static void setLastSeenActivity(Context c, int activity) {
        getStorePrefs(c).edit().putString(LAST_SEEN_ACTIVITY_KEY, PredictUtils.activityName(activity)).apply();
    }

}
