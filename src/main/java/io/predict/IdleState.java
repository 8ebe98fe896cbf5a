/*
 * Starts trip tracking when the idle state sees vehicle or bicycle activity. Before moving to a
 * vacated state it resets the background recorder and the trip tracker, starts the device-usage
 * check if that setting is on, and rebuilds the tracker's zones from parking history. It then
 * requests a starting-point fix, sets the trip start time and starts the transport detector.
 * Location updates store each fix as the start location and then let the base class decide whether
 * to stop updates. Entering this state runs the shared vacated handling.
 */
package io.predict;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.DetectedActivity;

import io.predict.sdk.detection.services.ServiceCallback;
import io.predict.testapp.testapps.TestAppLog;

import java.util.Queue;

public class IdleState extends TrackingState {

    @Override
    public String getStateName() {
        return "IDLE";
    }

    @Override
    public void onActivityChanged(TrackingStateMachine trackingStateMachine, final Context context, DetectedActivity activity) {

        TripTracker tripTracker = TripTracker.getInstance();
        SettingsStore settingsStore = SettingsStore.getInstance(context);

        int activityType = activity.getType();

        // Only vehicle and bicycle activity act here; any other activity type leaves the machine
        // idle and changes nothing.
        if (activityType == DetectedActivity.IN_VEHICLE || activityType == DetectedActivity.ON_BICYCLE) {

            BackgroundRecorder.getInstance().resetInstance();
            tripTracker.clearActivities();
            tripTracker.setStopped(true);
            if (settingsStore.isDeviceUsageEnabled()) {
                AlarmScheduler.startUsageCheck(context);
            }
            refreshClusters(context);

            TestAppLog.sendLog("VACATED_DETECTED_BY_ACTIVITY_RECOGNITION.", TestAppLog.LOGGING_ACTIVITY_RECOGNITION);
            requestLocation(context, "STARTING_POINT");
            // The trip start is set 40000 ms, that is 40 seconds, before the moment this activity
            // is handled.
            tripTracker.setTripStartTime(System.currentTimeMillis() - 40000);
            TransportDetector.getInstance().start();
            // With callbacks without location allowed, the state goes straight to
            // VACATED_CONFIRMED (2), and because notify is true setState calls
            // BackgroundRecorder.onDeparted at once; otherwise it goes to VACATED_UNCONFIRMED (1),
            // whose fixes later decide whether the departure stands.
            int newState = SettingsStore.getInstance(context).isCallbackWithoutLocation()
                    ? TrackingStateMachine.STATE_VACATED_CONFIRMED
                    : TrackingStateMachine.STATE_VACATED_UNCONFIRMED;
            trackingStateMachine.setState(context, newState, true);
        }
    }

    /**
     * Leaves the zones untouched when PredictIO has no instance; otherwise it clusters the
     * parking-history queue, and the clusterer keeps only clusters of at least three points.
     */
    private void refreshClusters(Context context) {

        if (PredictIO.getInstance(context) == null) {
            return;
        }
        Queue<GeoPoint> history = ParkingHistory.getInstance(context).getQueue();
        TripTracker.getInstance().setZones(LocationClusterer.cluster(history));

    }

    @Override
    public void onLocationUpdate(Context context, ServiceCallback callback, Location location, Handler handler, String action) {


        try {
            // Every fix replaces the start location here, whatever its accuracy; the base class
            // then stops updates only for a fix under 15 m outside SEARCH. Any exception is logged
            // and not passed on.
            TripTracker.getInstance().setStartLocation(location);
            super.onLocationUpdate(context, callback, location, handler, action);

        } catch (Exception e) {
            DataLogger.logException(e);
        }
    }


    @Override
    public void onEnter(Context context) {
        // handleVacated switches the shared machine to VACATED_CONFIRMED with notify set, so
        // entering idle this way reports a departure.
        handleVacated(context);
    }


}
