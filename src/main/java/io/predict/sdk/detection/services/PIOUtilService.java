/*
 * Runs as a queued background service that receives location-related intents by action name and
 * passes each to a handler that updates the shared trip, recorder and history singletons.
 * startAction sends the intent. onCreate caches the application context, the PredictIO instance
 * and the settings. onHandleIntent then loads the TripTracker singleton into tripSession before it
 * dispatches, so every handler that reads tripSession depends on that order. Geofence and
 * activity-recognition intents feed the tracker and the state machine. Parking intents classify
 * the trip with TripValidator; a confirmed parking stores the parking point, stops location
 * updates and resets the tracker. The remaining actions pause trip recording, run a recurring
 * stamina check, report app recreation, react to being stationary or sample the device's pitch.
 */
package io.predict.sdk.detection.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import io.predict.PredictIO;
import io.predict.LocationClusterer;
import io.predict.TrackingStateMachine;
import io.predict.AppRecreationReporter;
import io.predict.BackgroundRecorder;
import io.predict.ConfigChecker;
import io.predict.AlarmScheduler;
import io.predict.ParkingHistory;
import io.predict.DataLogger;
import io.predict.GeoPoint;
import io.predict.TransportDetector;
import io.predict.TripTracker;
import io.predict.PredictUtils;
import io.predict.testapp.parktag.TripRecorder;
import io.predict.testapp.testapps.TestAppLog;
import io.predict.TripValidator;
import io.predict.SettingsStore;

import java.util.Queue;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PIOUtilService extends IntentService {

    private static final long VERSION = 1L;

    public static final String PREFIX = "mobi.parktag.sdk";
    public static final String ACTION_GEOFENCE = PREFIX + ".ACTION_GEOFENCE";
    public static final String ACTION_ACTIVITY_RECOGNITION = PREFIX + ".ACTION_ACTIVITY_RECOGNITION";
    public static final String ACTION_PARKING_CONFIRMED = PREFIX + ".ACTION_PARKING_CONFIRMED";
    public static final String ACTION_PARKING_SUSPECTED_CONFIRMED = PREFIX + ".ACTION_PARKING_SUSPECTED_CONFIRMED";
    public static final String ACTION_STATIONARY_CONFIRMED = PREFIX + ".ACTION_STATIONARY_CONFIRMED";
    public static final String ACTION_VACANT_PARKING = PREFIX + ".ACTION_VACANT_PARKING";
    public static final String REGISTER_GEOFENCE_PREFIX = PREFIX + ".REGISTER_GEOFENCE.";
    public static final String ACTION_SONY_STAMINA_CHECK = PREFIX + ".SONY_STAMINA_CHECK";
    public static final String ACTION_TRIP_RECORDER_PAUSE = PREFIX + ".ACTION_TRIP_RECORDER_PAUSE";
    public static final String ACTION_GEOFENCE_LEGACY = PREFIX + "GEOFENCE";
    public static final String ACTION_USER_DEVICE_USAGE_CHECK = PREFIX + ".ACTION_USER_DEVICE_USAGE_CHECK";
    public static final String ACTION_APP_RECREATED_EVENT = PREFIX + ".ACTION_APP_RECREATED_EVENT";

    public static final String SERVICE_NAME = "PARKTAGSDK_SERVICE";
    public static final int RESULT_CODE_99 = 99;
    public static final int RESULT_CODE_100 = 100;
    public static final int RESULT_CODE_101 = 101;
    public static final int RESULT_CODE_102 = 102;
    public static final int RESULT_CODE_103 = 103;
    public static final int RESULT_CODE_104 = 104;
    public static final int RESULT_CODE_105 = 105;
    public static final int RESULT_CODE_106 = 106;

    /**
     * Keys the sender puts on the ACTION_APP_RECREATED_EVENT intent.
     */
    public static final String EXTRA_SECONDS_SINCE_LAST_ACTIVE = "seconds_since_last_active";
    public static final String EXTRA_LAST_SEEN_ACTIVITY = "last_seen_activity";
    /**
     * Set in onCreate; submitPendingEvents does its work only when this is non-null.
     */
    private PredictIO predictIO;
    /**
     * Creates an IntentService. Invoked by your subclass's constructor.
     */
    public PIOUtilService() {
        super(SERVICE_NAME);
    }

    private Context appContext;
    /**
     * Reloaded from TripTracker.getInstance() at the start of every handled intent. The parking,
     * pause, pending-event and motion handlers read it, so they only work when called from
     * onHandleIntent.
     */
    private TripTracker tripSession;
    /**
     * Cached in onCreate and read by handleTripRecorderPause.
     */
    private SettingsStore  settings;
    /**
     * Kept as a field so the anonymous listener in startMotionCheck can unregister itself through
     * it.
     */
    private SensorManager sensorManager;

    /**
     * Starts this service to perform action with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static boolean startAction(Context context, String action) {
        // A null action sends no intent and returns false. Any other string starts the service,
        // and IntentService queues the intent behind earlier ones and handles them one at a time
        // on its worker thread.
        if (action == null) {
            return false;
        }


        Intent intent = new Intent(context, PIOUtilService.class);
        intent.setAction(action);
        context.startService(intent);
        return true;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // These three are cached before any intent is handled, because onCreate runs before the
        // first onHandleIntent call on this instance.
        this.appContext = getApplicationContext();
        this.predictIO = PredictIO.getInstance(this.appContext);
        settings = SettingsStore.getInstance(this.appContext);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            // A redelivered null intent, or one without an action, is dropped without touching the
            // tracker.
            if (intent == null || intent.getAction() == null) return;

            tripSession = TripTracker.getInstance();
            final String action = intent.getAction();

            PredictUtils.logMessage("starting ParkTAG Service " + action);
            // Actions are compared as exact strings. An action that matches no branch leaves the
            // method without doing anything.
            if (action.equals(ACTION_GEOFENCE)) {

                handleGeofence(intent);

            } else if (action.equals(ACTION_ACTIVITY_RECOGNITION)) {

                handleActivityRecognition(intent);

            } else if (action.equals(ACTION_PARKING_SUSPECTED_CONFIRMED)) {

                handleSuspectedParking();

            } else if (action.equals(ACTION_PARKING_CONFIRMED)) {

                handleParkingConfirmed();

            } else if (action.equals(ACTION_USER_DEVICE_USAGE_CHECK)) {

                startMotionCheck();

            } else if (ACTION_SONY_STAMINA_CHECK.equals(action)) {

                handleStaminaCheck();

            } else if (ACTION_TRIP_RECORDER_PAUSE.equals(action)){

                handleTripRecorderPause();

            } else if (ACTION_APP_RECREATED_EVENT.equals(action)){

                handleAppRecreated(intent);

            } else if (ACTION_STATIONARY_CONFIRMED.equals(action)){

                handleStationaryConfirmed();

            }
        } catch (Exception ex) {
            // An exception from any handler is printed and sent to DataLogger instead of escaping
            // the worker thread, so the intents still queued keep being handled.
            ex.printStackTrace();
            DataLogger.logException(ex);
        }
    }

    private void handleStationaryConfirmed() {

        int activityCode = TripTracker.getInstance().getLastDetectedType();
        DataLogger.logDebug("stationaryConfirmed activityCode=" + activityCode);

        // Only STILL is passed as true; every other code, including -1, counts as false.
        BackgroundRecorder.getInstance().onBeingStationary(appContext, activityCode == DetectedActivity.STILL);
    }

    private void handleAppRecreated(Intent intent) {

        // Both extras are optional: a missing seconds value reads as 0 and a missing activity as
        // null. Both are passed unchanged to AppRecreationReporter.
        long secondsSinceLastActive = intent.getLongExtra(
                EXTRA_SECONDS_SINCE_LAST_ACTIVE, 0L);

        String lastSeenActivity = intent.getStringExtra(EXTRA_LAST_SEEN_ACTIVITY);
        DataLogger.logDebug("Args are "
                + EXTRA_SECONDS_SINCE_LAST_ACTIVE + " - " + secondsSinceLastActive
                + " , " + EXTRA_LAST_SEEN_ACTIVITY + "-" + lastSeenActivity);

        AppRecreationReporter.getInstance(this).reportAppRecreated(secondsSinceLastActive, lastSeenActivity);

    }

    private void handleTripRecorderPause() {
        // Pausing is considered only while the session reports isStopped() as true, the recorder is not
        // already paused, and the setting isTripRecordingExpired() allows it.
        if (tripSession.isStopped()) {
            if (!TripRecorder.getInstance().isPaused() && settings.isTripRecordingExpired()) {
                TripRecorder.getInstance().pauseTripRecorder(getApplicationContext());
            }
        }

    }

    /**
     * Handles the Sony stamina check and schedules the next one.
     */
    private void handleStaminaCheck() {
        // Each run schedules the next one, so the check repeats as a chain. If the call above
        // throws, the exception goes to the catch in onHandleIntent before the rescheduling line
        // runs.
        ConfigChecker.handleSonyStamina(getApplicationContext());

        //reschedule the check again in 5 minutes
        AlarmScheduler.scheduleStaminaCheck(this.appContext, 300000L);
    }


    /**
     * Clusters the queued parking points from ParkingHistory with LocationClusterer and gives the
     * resulting zones to the tracker. Nothing happens when predictIO was not set.
     */
    private void submitPendingEvents() {

        if (predictIO != null) {
            Queue<GeoPoint> pendingList = ParkingHistory.getInstance(this.appContext).getQueue();
            tripSession.setZones(LocationClusterer.cluster(pendingList));
        }

    }


    private void handleActivityRecognition(Intent intent) {

        // The active timestamp is stored for every activity-recognition intent, even one that
        // carries no recognition result.
        long timeNow = System.currentTimeMillis();
        TripTracker.setActiveTimeStamp(this, timeNow);

        if (ActivityRecognitionResult.hasResult(intent)) {

            DetectedActivity probableActivity = extractMostProbableActivity(intent);
            // recordActivity returns the activity type to act on, or -1 when the state machine
            // should not be notified. The confidence passed on is the tracker's average, not the
            // raw confidence of this one result.
            int detectedActivity = tripSession.recordActivity(this, probableActivity);

            int confidence = tripSession.getAverageConfidence(this);

            if (detectedActivity != -1) {
                // Update the detected activity
                TrackingStateMachine.getInstance().onActivity(getApplicationContext(), new DetectedActivity(detectedActivity, confidence));
            }
        }
    }

    private DetectedActivity extractMostProbableActivity(Intent intent) {

        // The raw result is logged and given to TransportDetector before the substitution below,
        // so both see the unmodified result.
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

        DataLogger.logActivity(result, this);
        TransportDetector.getInstance().onActivityResult(result);

        DetectedActivity mostProbableActivity = result.getMostProbableActivity();

        DetectedActivity probableActivity = new DetectedActivity(mostProbableActivity.getType(),
                mostProbableActivity.getConfidence());

        // Only UNKNOWN with confidence below 40 is replaced, and only when a second activity was
        // detected; UNKNOWN at 40 or above is kept as is.
        if (mostProbableActivity.getType() == DetectedActivity.UNKNOWN &&
                mostProbableActivity.getConfidence() < 40 &&
                result.getProbableActivities().size() > 1) {

            // An unknown activity with low confidence is replaced by the
            // second most probable activity.
            probableActivity
                    = result.getProbableActivities().get(1);
        }
        // Example: UNKNOWN at confidence 30 with three probable activities returns the entry at
        // index 1. UNKNOWN at 30 with only one entry, or UNKNOWN at 55, returns the copy made
        // above.
        return probableActivity;
    }


    private void handleGeofence(Intent intent) {
        // When the event reports an error, nothing beyond reading its error code happens, so
        // activity recognition is not started for that intent.
        GeofencingEvent geofenceEvent = GeofencingEvent.fromIntent(intent);

        if (geofenceEvent.hasError()) {
            geofenceEvent.getErrorCode();

        } else {

            TripTracker session = TripTracker.getInstance();

            final StringBuilder geofenceLog = new StringBuilder();

            // The log line is built in this order: battery level, then the transition token with
            // its trailing comma, then either the first triggering geofence id plus a comma or a
            // fixed N/A note.
            geofenceLog.append("Geofences Breached: Battery level is " + PredictUtils.getBatteryPercent(getApplicationContext()));
            geofenceLog.append(transitionName(geofenceEvent.getGeofenceTransition()));

            // Only the first triggering geofence is logged, and only when the session is not
            // already active; restartTrip() is called before reading the id.
            if (!session.isStopped()) {

                session.restartTrip();

                final String id = geofenceEvent.getTriggeringGeofences().get(0).getRequestId();
                geofenceLog.append(id + ",");

            } else {

                final String warnLog = "Geofences Breached: N/A";
                geofenceLog.append(warnLog);
            }

            DataLogger.logDebug(geofenceLog.toString());
            // Activity recognition is started after every geofence event without an error,
            // whichever branch ran above.
            ConfigChecker.startActivityRecognition(getApplicationContext());
        }
    }

    private String transitionName(int transitionType) {
        // Maps a transition constant to a log token that ends in a comma. For example,
        // GEOFENCE_TRANSITION_DWELL, or any other value besides enter and exit, gives "Unknown,".
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "Entered,";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "Exit,";
            default:
                return "Unknown,";
        }

    }


    private void handleParkingConfirmed() {
        // The tracker's state is logged first, so it appears in the log as it was before
        // validation and reset.
        DataLogger.logDebug("Parking Confirmation " + tripSession.toString());

        // Reading the start and end locations can fail, so this logging block has its own catch and cannot abort
        // the parking confirmation.
        if (TestAppLog.LOGGING_BASE) {
            try {
                // Log the event!
                StringBuilder builder = new StringBuilder("****LOG_TRIP_RESULT_DETAILS****,");
                builder.append(tripSession.getStartLocation().getLatitude()).append(",");
                builder.append(tripSession.getStartLocation().getLongitude()).append(",");
                builder.append(tripSession.getStartLocation().getAccuracy()).append(",");
                builder.append(tripSession.getEndLocation().getLatitude()).append(",");
                builder.append(tripSession.getEndLocation().getLongitude()).append(",");
                builder.append(tripSession.getEndLocation().getAccuracy());

                TestAppLog.sendLog(builder.toString(), TestAppLog.LOGGING_BASE);

                DataLogger.logDebug(builder.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        DataLogger.logDebug("Battery level is " + PredictUtils.getBatteryPercent(appContext));

        // The usage-check alarm is cancelled before classification, whatever the result turns out
        // to be.
        AlarmScheduler.stopUsageCheck(appContext);
        boolean isTripRecording = ConfigChecker.isTripRecording(appContext);
        // Whether trip recording is on is read before classifying the trip and passed to the
        // classification.
        TripValidator.ValidationResult result = TripValidator.validate(appContext, TripTracker.getInstance(), BackgroundRecorder.getInstance(), isTripRecording);
        DataLogger.logStmp("---> Trip Result = " + result.name());

        // If it's a valid trip, store its last location
        if (result == TripValidator.ValidationResult.VALID_TRIP) {
            // A valid trip notifies BackgroundRecorder and adds the end location (latitude,
            // longitude, time, accuracy) to ParkingHistory, the queue that submitPendingEvents
            // later clusters.
            BackgroundRecorder.getInstance().onVehicleParked(appContext);
            ParkingHistory.getInstance(appContext).add(new GeoPoint(tripSession.getEndLocation().getLatitude(),
                    tripSession.getEndLocation().getLongitude(), tripSession.getEndLocation().getTime(), tripSession.getEndLocation().getAccuracy()));
        } else if (BackgroundRecorder.getInstance().isDeparted()) {

            // An invalid result only has an effect when a departure was reported. In that case the
            // cancellation reason goes to the test log, and the recorder is told the departure was
            // cancelled with that result.
            TestAppLog.sendLog("Cancellation reason: " + result.describe(), TestAppLog.LOGGING_BASE);
            BackgroundRecorder.getInstance().onDepartureCanceled(this, result);
        }

        // These run for every result, valid or not. They come last so the end location is read
        // above before the tracker is reset.
        PIOLocationService.stop(appContext);
        tripSession.resetTracker(appContext, "Vehicle Parked");
    }


    private void handleSuspectedParking() {

        DataLogger.logDebug("Suspected Parking Confirmation " + tripSession.toString());
        boolean isTripRecording = ConfigChecker.isTripRecording(appContext);
        // Same classification as a confirmed parking, but a valid result only triggers onVehicleParkedSuspected() and
        // nothing is stored.
        TripValidator.ValidationResult result = TripValidator.validate(appContext, TripTracker.getInstance(), BackgroundRecorder.getInstance(), isTripRecording);
        if (result == TripValidator.ValidationResult.VALID_TRIP) {
            // Unlike handleParkingConfirmed, this leaves the location service and the tracker as
            // they are for a later confirmation.
            BackgroundRecorder.getInstance().onVehicleParkedSuspected(appContext);
        }
    }

    private void startMotionCheck() {
        // The orientation sensor is looked up and a fresh listener is registered each time a check
        // is requested.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        SensorEventListener orientationListener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                float[] values = event.values;
                // Movement
                if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                    // values[1] of TYPE_ORIENTATION is the pitch in degrees. A reading of exactly
                    // 0 is skipped, and the listener waits for the next event.
                    float pitch = values[1];
                    if (pitch != 0f) {

                        // Each counted reading raises the total, and raises hits only when the
                        // pitch is strictly between -80 and -20. For example, -45 counts as a hit,
                        // while -20 or -10 count only toward the total.
                        tripSession.incrementTotal();
                        // If the device was held at such an angle:
                        if (pitch < -20f && pitch > -80f)
                            tripSession.incrementHits();
                        // Unregistering after the first non-zero reading means each motion check
                        // adds at most one sample.
                        sensorManager.unregisterListener(this);

                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // Do nothing
            }
        };

        // The last argument is a sampling period in microseconds, so 10000 asks for readings about
        // every 10 ms. Registration returns at once, and the sample arrives later through the
        // listener.
        sensorManager.registerListener(orientationListener, orientationSensor, 10000);
    }
}
