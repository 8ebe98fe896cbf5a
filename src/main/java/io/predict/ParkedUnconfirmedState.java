/*
 * Handles events after a tentative park. Vehicle or bicycle activity resumes the trip: it restarts
 * the usage check if that setting is on, cancels all tracking alarms, restarts the location search
 * when a trip is active and the location service is not running, clears the stationary flag and
 * returns to VACATED_CONFIRMED. On-foot activity may mark the user stationary and pushes the
 * parking check one minute out. Location updates take the service's last fix as the end location
 * and, once the user is stationary with an end fix under 15 m, reschedule the parking check almost
 * at once.
 */
package io.predict;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.DetectedActivity;

import io.predict.sdk.detection.services.PIOLocationService;
import io.predict.sdk.detection.services.ServiceCallback;
import io.predict.testapp.testapps.TestAppLog;

public class ParkedUnconfirmedState extends TrackingState {

    @Override
    public String getStateName() {
        return "PARKED_UNCONFIRMED";
    }

    @Override
    public void onActivityChanged(TrackingStateMachine trackingStateMachine, Context context, DetectedActivity activity) {

        TripTracker tTracker = TripTracker.getInstance();
        if (activity.getType() == DetectedActivity.IN_VEHICLE || activity.getType() == DetectedActivity.ON_BICYCLE) {

            if (SettingsStore.getInstance(context).isDeviceUsageEnabled()) {
                AlarmScheduler.startUsageCheck(context);
            }
            AlarmScheduler.cancelAllTracking(context);
            DataLogger.logDebug("VEHICLE_STARTED_AGAIN isSearchOn " + ConfigChecker.isTripActive(context) + " ParktagLocationManager active " + PIOLocationService.isRunning);
            if (ConfigChecker.isTripActive(context) && !PIOLocationService.isRunning) {
                requestLocation(context, "SEARCH");
            }

            tTracker.setStationary(false);
            // notify is false, so setState does not call BackgroundRecorder.onDeparted on this
            // return to VACATED_CONFIRMED.
            trackingStateMachine.setState(context, TrackingStateMachine.STATE_VACATED_CONFIRMED, false);
        } else if (activity.getType() == DetectedActivity.ON_FOOT) {
            // ON_FOOT_CONFIDENCE is 59, so confidence must be 60 or more to set the stationary
            // flag.
            if (activity.getConfidence() > ON_FOOT_CONFIDENCE) {
                tTracker.setStationary(true);
            }
            // While parking is expiring nothing is rescheduled; otherwise the pending check is
            // cancelled and a new one is set 1000 * 60 = 60000 ms out.
            if (!tTracker.isParkingExpiring()) {
                AlarmScheduler.cancelParkingCheck(context);
                AlarmScheduler.stopUsageCheck(context);
                AlarmScheduler.scheduleParkingCheck(context, 1000 * 60, false);
                TestAppLog.sendLog("TENTATIVE_PARKED_DETECTED_DEVICE_STILL_THAN_USER_ON_FOOT.", TestAppLog.LOGGING_ACTIVITY_RECOGNITION);
            }
        }
    }


    @Override
    public void onLocationUpdate(Context context, ServiceCallback callback, Location location, Handler handler, String action) {

        try {
            TripTracker tTracker = TripTracker.getInstance();
            // The end location comes from the location service's last fix, not from the location
            // argument.
            tTracker.setEndLocation(PIOLocationService.getLastLocation());
            // The end-location flag is checked before its accuracy is read; all three conditions
            // must hold to rush the check.
            if (tTracker.isStationary() && tTracker.isEndLocationSet() && tTracker.getEndLocation().getAccuracy() < 15) {
                AlarmScheduler.cancelParkingCheck(context);
                AlarmScheduler.stopUsageCheck(context);
                // A delay of 1, against the 60000 used for on-foot activity above, runs the
                // parking check almost immediately.
                AlarmScheduler.scheduleParkingCheck(context, 1, false);
                DataLogger.logDebug("STATE_PARKED_UNCONFIRMED User on foot OnFootHighConfidence=" + tTracker.isStationary());
            }
        } catch (Exception e) {
            DataLogger.logException(e);
        }
        // The base call sits outside the try, so it still runs if the block above failed, and its
        // own exceptions are not caught here.
        super.onLocationUpdate(context, callback, location, handler, action);

    }

}
