/*
 * During a trip, on-foot or still activity starts a tentative park; every other activity is
 * ignored. It requests the ending point, stops the usage check, schedules one or two parking
 * checks and moves to PARKED_UNCONFIRMED. notify is true, but only VACATED_CONFIRMED uses it, so
 * no departure is reported.
 */
package io.predict;

import android.content.Context;

import com.google.android.gms.location.DetectedActivity;

import io.predict.testapp.testapps.TestAppLog;

public class VacatedConfirmedState extends TrackingState {

    @Override
    public String getStateName() {
        return "VACATED_CONFIRMED";
    }

    @Override
    public void onActivityChanged(TrackingStateMachine trackingStateMachine, Context context, DetectedActivity activity) {


        boolean confirmedOnFoot = DetectedActivity.ON_FOOT == activity.getType();
        boolean detectStationary = DetectedActivity.STILL == activity.getType();


        if (!confirmedOnFoot && !detectStationary)
            return;

        DataLogger.logDebug(confirmedOnFoot ? "Location Manager Stopped user on foot " : "User is still");
        // The setting is in seconds, 480 by default, giving 480 * 1000 = 480000 ms.
        long maxVehicleStopDetectionDelaySec = SettingsStore.getInstance(context)
                .getLong("max_vehicle_stop_detection_delay", 480L);

        long maxVehicleStopDetectionDelayMs = maxVehicleStopDetectionDelaySec * 1000;


        requestLocation(context, "ENDING_POINT");
        AlarmScheduler.stopUsageCheck(context);
        // On foot waits 60000 ms; still waits the configured delay.
        long parkingDelay = confirmedOnFoot ? 60000 : maxVehicleStopDetectionDelayMs;
        TripTracker tripTracker = TripTracker.getInstance();
        if (confirmedOnFoot && activity.getConfidence() > ON_FOOT_CONFIDENCE) {
            tripTracker.setStationary(true);
        }
        // The check compares values, not the activity: with the setting at 60 s an on-foot event
        // also matches and gets the extra check. That extra check runs at 4 * 60 * 1000 = 240000
        // ms with the flag true, besides the main one.
        if (parkingDelay == maxVehicleStopDetectionDelayMs) {
            AlarmScheduler.scheduleParkingCheck(context,
                    4 * 60 * 1000, true);
        }
        AlarmScheduler.scheduleParkingCheck(context, parkingDelay,
                false);

        TestAppLog.sendLog("TENTATIVE_PARKED_DETECTED_USER_" + (confirmedOnFoot ? "ON_FOOT." : "STILL."), TestAppLog.LOGGING_ACTIVITY_RECOGNITION);
        trackingStateMachine.setState(context, TrackingStateMachine.STATE_PARKED_UNCONFIRMED, true);
    }
}
