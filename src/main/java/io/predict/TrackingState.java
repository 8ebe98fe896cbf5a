/*
 * Base for the states held by TrackingStateMachine; the default reset, onActivityChanged and
 * onEnter do nothing. Subclasses share three helpers: requestLocation starts or stops the location
 * service, onLocationUpdate stops updates after an accurate fix, and handleVacated commits a
 * departure by switching the machine to VACATED_CONFIRMED.
 */
package io.predict;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.DetectedActivity;

import io.predict.sdk.detection.services.PIOLocationService;
import io.predict.sdk.detection.services.ServiceCallback;

abstract class TrackingState {
    /**
     * Subclasses require confidence strictly above this, so 60 or more.
     */
    public static final int ON_FOOT_CONFIDENCE = 59;

    protected void reset() {

    }

    public void onActivityChanged(TrackingStateMachine trackingStateMachine, Context context, DetectedActivity activity) {

    }

    public void requestLocation(Context context, String action) {

        TripTracker tripTracker = TripTracker.getInstance();
        // The end-location flag is cleared before every request, whatever the action.
        tripTracker.setEndLocationSet(false);

        DataLogger.logDebug("Get Location " + action + " isSearchOn " + ConfigChecker.isTripActive(context));
        // ENDING_POINT during an active trip takes the service's last fix as the end location and
        // stops the service; every other action, or any action with no active trip, starts the
        // service with that action.
        if (ConfigChecker.isTripActive(context) && action.equals("ENDING_POINT")) {
            tripTracker.setEndLocation(PIOLocationService.getLastLocation());
            PIOLocationService.stop(context);
        } else {
            PIOLocationService.startWithAction(context, action);
        }
    }

    public void onEnter(Context context) {

    }

    // Stops location updates once an accurate fix arrives, except while searching.
    public void onLocationUpdate(Context context, ServiceCallback callback, Location location, Handler handler, String action) {
        // Example: a 20 m fix returns here; a 10 m fix with STARTING_POINT clears the handler's
        // pending work and completes the callback; any fix with SEARCH returns here.
        if (!(location.getAccuracy() < 15) || action.equals("SEARCH")) {
            return;
        }

        handler.removeCallbacksAndMessages(null);
        callback.onComplete();
        DataLogger.logDebug("Stop GPS/Location:");
    }


    public String getStateName() {
        return null;
    }

    /**
     * Cancels the stationary check, sets the start location to the nearest parking location and
     * moves the singleton machine to VACATED_CONFIRMED with notify. Transport-mode prediction
     * starts only when its server setting is on and a network is active.
     */
    protected void handleVacated(Context context) {

        AlarmScheduler.cancelStationaryCheck(context);
        SettingsStore.getInstance(context);
        TripTracker tripTracker = TripTracker.getInstance();

        boolean transportModePrediction = SettingsStore.getInstance(context)
                .getBoolean("server_transport_mode_prediction_enabled", false);
        tripTracker.setStartLocation(ParkingHistory.getNearestParkingLocation(context));
        TrackingStateMachine.getInstance().setState(context, TrackingStateMachine.STATE_VACATED_CONFIRMED, true);
        if (transportModePrediction && PredictUtils.hasActiveNetwork(context)) {
            ConfigChecker.startTransportModePrediction(context, ParkingStates.ParkingState.VACATED);
        }
    }

}
