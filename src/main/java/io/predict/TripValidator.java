/*
 * Runs ordered checks over a finished trip and returns the first failing ValidationResult, or
 * VALID_TRIP when every check passes. Notification state and SettingsStore are read at call time,
 * so the result depends on the current settings. describe turns a result into text for display.
 */
package io.predict;

import android.content.Context;

import io.predict.testapp.testapps.TestAppLog;

/**
 * Decides whether a finished trip is accepted or rejected based on transport mode, duration, distance and device usage.
 */
public class TripValidator {

    public enum ValidationResult {
        VALID_TRIP,
        STMP_PRE_POST_VACATED_MODE,
        LESS_DISTANCE_COVERED,
        LESS_TIME_TRAVELLED,
        DEVICE_USAGE_EXCEEDED;

        public String describe() {
            switch (this) {
                case VALID_TRIP:
                    return "Valid trip.";
                case STMP_PRE_POST_VACATED_MODE:
                    // The label is read from the TripTracker singleton when describe runs, so it
                    // shows the tracker's current activity type.
                    return "Trip cancelled, predicted transport mode is " + "\'" + TripTracker.getInstance().getActivityType().getLabel() + "\'";
                case LESS_DISTANCE_COVERED:
                    return "Trip wasn’t far enough (must be more than 1 km)";
                case LESS_TIME_TRAVELLED:
                    return "Trip wasn't long enough (must be more than 5 min)";
                case DEVICE_USAGE_EXCEEDED:
                    return "Trip cancelled, user is suspected to use device during trip";
                default:
                    return toString();
            }
        }
    }

    /**
     * A missing trip or recorder counts as valid, and recorder is read only for that null check.
     * Because the first failing check wins, a 3-minute trip of 100 m returns LESS_TIME_TRAVELLED,
     * not LESS_DISTANCE_COVERED.
     */
    public static ValidationResult validate(Context context, TripTracker trip, BackgroundRecorder recorder, boolean isVacatedMode) {
        if (trip == null || recorder == null) {
            return ValidationResult.VALID_TRIP;
        }

        // This block only logs; the rejection itself comes from the check below.
        if (!PredictUtils.isNotificationEnabled(context)) {
            SettingsStore settingsStore = SettingsStore.getInstance(context);
            String sdkTransportMode = settingsStore.getString("server_transport_mode_prediction_callback_mode", SettingsStore.DEFAULT_TRANSPORT_MODE);
            TestAppLog.sendLog("Vacated\\Parked callbacks will not be triggered because of SDK ModeOfTransport(" + sdkTransportMode
                + ") is not allow for predicted ModeOfTransport("+ TripTracker.getInstance().getActivityType().getLabel()+").", TestAppLog.LOGGING_DETAIL);
        }

        // Check for STMP pre and post vacated mode.
        if (!isVacatedMode && !PredictUtils.isNotificationEnabled(context)) {
            return ValidationResult.STMP_PRE_POST_VACATED_MODE;
        }

        // Check the duration passed is longer than 5 minutes.
        if (trip.getCompletedDuration() < TripTracker.FIVE_MINUTES_MS) {
            return ValidationResult.LESS_TIME_TRAVELLED;
        }

        // With callback-without-location on, the distance and hit-rate checks are skipped, so any
        // trip passing the mode and duration checks is valid.
        if (SettingsStore.getInstance(context).isCallbackWithoutLocation()) {
            return ValidationResult.VALID_TRIP;
        }

        // Check for distance covered during trip (straight line between start and end, in meters).
        if (trip.getStartLocation().distanceTo(trip.getEndLocation()) < 200.0F) {
            return ValidationResult.LESS_DISTANCE_COVERED;
        }

        // Check for device usage.
        if (trip.getHitRate() > 30) {
            return ValidationResult.DEVICE_USAGE_EXCEEDED;
        }

        return ValidationResult.VALID_TRIP;
    }
}
