/*
 * Defines the activity modes, each with a lowercase label, finds the mode for a label, and maps
 * each mode onto a TransportationMode.
 */
package io.predict;

public enum ActivityMode {
    CAR("car"), NON_CAR("non-car"), ALL("all"), UNDETERMINED("undetermined"),
    BICYCLE("bicycle"), TRAIN("train"), NON_TRAIN("non-train");

    private String label;


    private ActivityMode(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }


    /**
     * Labels are compared without regard to case, so "Bicycle" gives BICYCLE. A null label or one
     * that matches no mode falls through to CAR.
     */
    public static ActivityMode fromLabel(String activityMode) {
        ActivityMode result = ActivityMode.CAR;
        for (ActivityMode type : ActivityMode.values()) {
            if (type.getLabel().equalsIgnoreCase(activityMode)) {
                result = type;
                break;
            }
        }
        return result;
    }

    public TransportationMode toTransportationMode() {
        switch (this) {
            case CAR:
                return TransportationMode.CAR;
            case NON_CAR:
                return TransportationMode.NON_CAR;
            case BICYCLE:
                return TransportationMode.BICYCLE;
            case TRAIN:
                return TransportationMode.TRAIN;
            case NON_TRAIN:
                return TransportationMode.NON_TRAIN;
            // ALL and UNDETERMINED both end up here and become TransportationMode.UNDETERMINED.
            default:
                return TransportationMode.UNDETERMINED;
        }
    }
}
