/*
 * Keeps a sticky background service that watches for cell location changes and hosts a local
 * broadcast receiver that starts and stops a sensor recording. When the cell string differs from
 * the shared TripTracker session id, the tracker is marked stopped and activity recognition is
 * started; every change also feeds airplane detection and schedules a new cell request 10 s later.
 * Finished sensor recordings arrive in onDataReady, which sends them to the server for a
 * transport-mode prediction and writes the result into the shared TripTracker. An optional
 * once-a-minute battery check pauses the trip recorder when the battery is low. onCreate registers
 * receivers, onStartCommand starts the listeners and the battery loop, and onDestroy undoes each
 * of them.
 */
package io.predict.sdk.detection.services;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import io.predict.SensorController;
import io.predict.AppRecreationReporter;
import io.predict.BackgroundRecorder;
import io.predict.ConfigChecker;
import io.predict.DataLogger;
import io.predict.TransportDetector;
import io.predict.TripTracker;
import io.predict.ActivityMode;
import io.predict.PredictUtils;
import io.predict.LocationTracker;
import io.predict.ParkingStates;
import io.predict.SettingsStore;
import io.predict.sdk.detection.receivers.ScreenOnOffReceiver;
import io.predict.sdk.detection.receivers.UsagePatternReceiver;
import io.predict.testapp.parktag.TripRecorder;
import io.predict.testapp.testapps.TestAppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PIOMainService extends Service implements SensorController.SensorDataListener {

    /**
     * Delay before asking for a fresh cell location after each change.
     */
    private static final long CELL_REFRESH_DELAY_MS = 10000;
    private TelephonyManager telephonyManager;
    /**
     * cellHandler is created once per instance and reused for every refresh. pauseHandler is
     * replaced on each start command.
     */
    private Handler pauseHandler, cellHandler = new Handler();
    private SensorController sensorRecorder;
    private Context context;
    private UsagePatternReceiver usagePatternReceiver;

    /**
     * Returns false only for a null context; true means a start was requested, not that the
     * service is running.
     */
    public static boolean start(Context context) {

        if (context == null) {
            return false;
        }

        final Intent serviceIntent = new Intent(context, PIOMainService.class);

        context.startService(serviceIntent);
        return true;
    }

    public static void stop(Context context) throws NullPointerException {
        final Intent serviceIntent = new Intent(context, PIOMainService.class);
        context.stopService(serviceIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        try {
            try {
                // Any earlier registration of this receiver is removed first. A failure there is
                // caught on its own, so registration still goes ahead.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(stmpReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("mobi.parktag.sdk.LBA_START_STMP");
            intentFilter.addAction("mobi.parktag.sdk.LBA_STOP_STMP");
            LocalBroadcastManager.getInstance(this).registerReceiver(stmpReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (SettingsStore.getInstance(this).isServerTripRecordingEnabled()) {
                // The returned receiver is kept so that onDestroy can unregister it; it stays null
                // when server trip recording is off.
                usagePatternReceiver = BackgroundRecorder.getInstance().getDepartureTimer().registerReceivers(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DataLogger.logStmp("++ ParktagCellManager.onCreate()");
    }

    @Override
    public void onDestroy() {
        DataLogger.logDebug("ParktagCellManager Destroyed ");
        // Each teardown step has its own try block, so a failure in one step does not skip the
        // steps after it; super.onDestroy runs last.
        try {
            if (telephonyManager != null)
                telephonyManager.listen(cellStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (usagePatternReceiver != null)
                unregisterReceiver(usagePatternReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (stmpReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(stmpReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (PredictUtils.isSonyDevice() &&
                    SettingsStore.getInstance(getApplicationContext()).isSonyStaminaEnabled()) {
                ScreenOnOffReceiver.unregister(getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (sensorRecorder != null) {
                sensorRecorder.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (pauseHandler != null) {
                pauseHandler.removeCallbacksAndMessages(null);
                // Nulling the handler after clearing its queue leaves no battery task pending.
                pauseHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (cellHandler != null) {
                cellHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());

        // Listeners start only when auto detection is enabled; otherwise the sticky service stays
        // up but idle. START_STICKY asks the system to recreate the service after it is killed.
        if (settingsStore.isAutoDetectionEnabled()) {
            // Cell location listening needs coarse location permission; without it, no cell
            // changes arrive and telephonyManager stays null.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
                telephonyManager.listen(cellStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
            }
            if (PredictUtils.isSonyDevice() &&
                    settingsStore.isSonyStaminaEnabled()) {
                DataLogger.logDebug("Is Sony device " + PredictUtils.isSonyDevice());
                ScreenOnOffReceiver.register(getApplicationContext());
            }
            if (SettingsStore.getInstance(this).isServerTripRecordingEnabled()) {
                // Clearing the old handler before replacing it keeps a single battery loop when
                // start commands repeat. The first check runs 10 s after start.
                if (pauseHandler != null)
                    pauseHandler.removeCallbacksAndMessages(null);
                pauseHandler = new Handler();
                pauseHandler.postDelayed(createBatteryCheckTask(), 10 * 1000);
            }
        }
        return START_STICKY;
    }

    /**
     * Each run posts a fresh task, so the check repeats every minute until the handler's queue is
     * cleared. A pause happens only while departure monitoring is on, the recorder is not already
     * paused, and the battery is not above the level PredictUtils checks.
     */
    private Runnable createBatteryCheckTask() {
        return new Runnable() {
            @Override
            public void run() {
                TripRecorder recorder = TripRecorder.getInstance();

                if (BackgroundRecorder.getInstance().getDepartureTimer().isMonitoring() &&
                        !recorder.isPaused() &&
                        !PredictUtils.isBatteryLevelAbove(getApplicationContext())) {

                    DataLogger.logDebug("BatterTrip, Trip Recorder Paused due to low battery level.");
                    recorder.pauseTripRecorder(PIOMainService.this.getApplicationContext());
                }

                // onStartCommand and onDestroy remove pending tasks before dropping a handler, so
                // this task does not run after the service is destroyed; the null check only guards.
                if (pauseHandler == null) {
                    pauseHandler = new Handler();
                }

                pauseHandler.postDelayed(createBatteryCheckTask(), 60000 /*1 min */);
            }
        };
    }

    private final PhoneStateListener cellStateListener = new PhoneStateListener() {
        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
            SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());
            // Turning auto detection off stops listening only at the next cell change, not at
            // once.
            if (!settingsStore.isAutoDetectionEnabled()) {
                telephonyManager.listen(cellStateListener, PhoneStateListener.LISTEN_NONE);
                return;
            }
            // Compare Cell Ids and reset monitoring if they are different else ignore
            if (location == null) {
                return;
            }
            // The cell's string form serves as the session id, so any change in that string counts
            // as a move to another cell.
            String currentCellSessionId = location.toString();
            TripTracker sharedState = TripTracker.getInstance();
            // The first cell after a reset has no session id and is only stored. A tracker that is
            // already stopped is not stopped again, but its id is still updated.
            if (!sharedState.isStopped() &&
                    sharedState.getSessionId() != null &&
                    !sharedState.getSessionId().equals(currentCellSessionId)) {
                DataLogger.logDebug("Battery level is " + PredictUtils.getBatteryPercent(getApplicationContext()));
                sharedState.markStopped();
                ConfigChecker.startActivityRecognition(getApplicationContext());

                DataLogger.logDebug("CELL_CHANGED");
            }
            sharedState.setSessionId(currentCellSessionId);

            // Use cell location change to fire airplane mode detection
            try {
                if(settingsStore.isAirplaneDetectionEnabled()) {
                    LocationTracker.getInstance(context).onCellLocationChanged(location);
                }
            } catch (Exception ignored) { }

            // Each change schedules a new cell request 10 s later; its answer can come back
            // through this listener, which forms a polling loop while auto detection stays on.
            // onDestroy clears the pending requests.
            cellHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());
                    if(!settingsStore.isAutoDetectionEnabled()){
                        return;
                    }
                    CellLocation.requestLocationUpdate();
                }
            }, CELL_REFRESH_DELAY_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The start action carries the parking state as a serializable extra. The stop action also
     * stops the transport detector.
     */
    private BroadcastReceiver stmpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent == null) return;
                String action = intent.getAction();
                PredictUtils.logMessage("STMPService, " + action);
                if ("mobi.parktag.sdk.LBA_START_STMP".equals(action)) {
                    ParkingStates.ParkingState state = (ParkingStates.ParkingState) intent.getSerializableExtra("mobi.parktag.sdk.LBA_START_STMP_EXTRA_EVENT");
                    // The previous controller is stopped before a new one replaces it, so the stop
                    // broadcast and onDestroy reach every recording.
                    if (sensorRecorder != null) {
                        sensorRecorder.stop();
                    }
                    sensorRecorder = new SensorController(PIOMainService.this.context.getApplicationContext());
                    // The service is passed as the listener, so finished recordings come back
                    // through onDataReady.
                    sensorRecorder.start(state, PIOMainService.this, 0, 1);
                } else if ("mobi.parktag.sdk.LBA_STOP_STMP".equals(action)) {
                    TransportDetector.getInstance().stop();
                    if (sensorRecorder != null) {
                        sensorRecorder.stop();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sends the recorded sensor JSON to the server. The listener turns the response into an
     * activity type on the shared TripTracker and then reports the detection.
     */
    @Override
    public void onDataReady(ParkingStates.ParkingState parkingState, JSONObject jsonObject) {
        try {
            DataLogger.logStmp("Sensors RecordingDone");
            AppRecreationReporter.TransportModeResponseListener listener = new AppRecreationReporter.TransportModeResponseListener() {
                @Override
                public void onResponseSuccess(JSONObject response) {
                    TripTracker state = TripTracker.getInstance();
                    SettingsStore.getInstance(getApplicationContext());
                    DataLogger.logStmp("Listener.onResponseSuccess, Response:" + response);
                    try {
                        // Keys are checked in the order car, non-car, train, non-train, and the
                        // first one equal to 1 wins: {"car":0,"train":1} gives TRAIN. If none
                        // matches, the type is left unchanged. A missing nested object or a
                        // non-integer value throws JSONException, which sets UNDETERMINED.
                        JSONObject predictionObject = response.getJSONObject("transport_mode_prediction_response")
                                .getJSONObject("prediction");
                        if (predictionObject.has("car") && predictionObject.getInt("car")==1) {
                            state.setActivityType(ActivityMode.CAR);
                        } else if (predictionObject.has("non-car") && predictionObject.getInt("non-car")==1) {
                            state.setActivityType(ActivityMode.NON_CAR);
                        } else if (predictionObject.has("train") && predictionObject.getInt("train")==1) {
                            state.setActivityType(ActivityMode.TRAIN);
                        } else if (predictionObject.has("non-train") && predictionObject.getInt("non-train")==1) {
                            state.setActivityType(ActivityMode.NON_TRAIN);
                        }
                    } catch (JSONException e) {
                        state.setActivityType(ActivityMode.UNDETERMINED);
                        e.printStackTrace();
                    }

                    // Any result other than CAR marks the trip notified, and PIOLocationService
                    // then skips parking evaluation for later fixes through the same TripTracker.
                    state.setNotified(!state.getActivityType().equals(ActivityMode.CAR));

                    // The predicted label is copied into the trip details only while a trip is
                    // being recorded.
                    if (ConfigChecker.isTripRecording(context)) {
                        BackgroundRecorder.getInstance().getTripDetails().parkedPredictedVehicle = state.getActivityType().getLabel();
                    }

                    BackgroundRecorder.getInstance().onTransportationDetected(context);
                }

                @Override
                public void onResponseFailure(int errorCode, String details) {
                    TripTracker.getInstance().setActivityType(ActivityMode.UNDETERMINED);
                    TestAppLog.sendLog("STMP Call Failure ", TestAppLog.LOGGING_DETAIL);
                    PredictUtils.logMessage("STMP Response Failure, ErrorCode:" + errorCode + ", Details:" + details);
                    DataLogger.logStmp("STMP Response Failure, ErrorCode:" + errorCode + ", Details:" + details);
                }
            };
            TestAppLog.sendLog("Sending STMP Server Call...", TestAppLog.LOGGING_DETAIL);
            AppRecreationReporter.getInstance(this).requestTransportMode(jsonObject, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        DataLogger.logStmp("-- ParktagCellManager.onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the critical trim level is handled: it stores the current time as the active
        // timestamp.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            DataLogger.logDebug("TRIM_MEMORY_RUNNING_CRITICAL");
            TripTracker.setActiveTimeStamp(this, System.currentTimeMillis());
        }
    }
}
