/*
 * Eagerly created singleton that, between start and stop, sums the confidence of each activity
 * type across recognition results and counts the results. start resets the sums and enables
 * collection; results that arrive while inactive are ignored. stop only disables collection and
 * keeps the sums, so getProbableActivity still reads the last window. getProbableActivity
 * considers only the vehicle and bicycle sums and returns the larger average.
 */
package io.predict;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class TransportDetector {

    public static final int SAMPLE_LIMIT = 60;

    private static TransportDetector INSTANCE = new TransportDetector();

    private Boolean active = false;

    private int inVehicleCount;
    private int onBicycleCount;
    private int onFootCount;
    private int stillCount;
    private int unknownCount;
    private int tiltingCount;
    private int walkingCount;
    private int runningCount;

    private int activitiesCount;

    public static TransportDetector getInstance() {
        return INSTANCE;
    }

    private TransportDetector() {

    }

    public void onActivityResult(ActivityRecognitionResult result) {
        if (!active) 
        	return;

        // Counts results, not detected activities, so a type missing from a result effectively
        // adds 0 to that type's average.
        activitiesCount++;

        for (DetectedActivity activity : result.getProbableActivities()) {
            int type = activity.getType(), percent = activity.getConfidence();
            accumulate(type, percent);
        }
    }

    private void accumulate(int type, int percent) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                inVehicleCount += percent;
                break;
            case DetectedActivity.ON_BICYCLE:
                onBicycleCount += percent;
                break;
            case DetectedActivity.ON_FOOT:
                onFootCount += percent;
                break;
            case DetectedActivity.STILL:
                stillCount += percent;
                break;
            case DetectedActivity.UNKNOWN:
                unknownCount += percent;
                break;
            case DetectedActivity.TILTING:
                tiltingCount += percent;
                break;
            case DetectedActivity.WALKING:
                walkingCount += percent;
                break;
            case DetectedActivity.RUNNING:
                runningCount += percent;
                break;
        }
    }

    public DetectedActivity getProbableActivity() {
        DataLogger.logDebug("ProbableTransport InVehicle=" + inVehicleCount + " OnBicycle=" + onBicycleCount);

        // Both sums at zero give UNKNOWN with confidence 0. Sums grow only after activitiesCount
        // is incremented and are reset together with it, so past this check the divisor is at
        // least 1.
        if (inVehicleCount == 0 && onBicycleCount == 0) {
            return new DetectedActivity(DetectedActivity.UNKNOWN, 0);
        }

        // Integer division truncates. Example: vehicle confidences 90, 80 and 75 over three
        // results give 245 / 3 = 81.
        int vehicleConfidence = inVehicleCount / activitiesCount;
        int bicycleConfidence = onBicycleCount / activitiesCount;

        DataLogger.logDebug("vehicleConfidence=" + vehicleConfidence + " bicycleConfidence=" + bicycleConfidence + " activitiesCount=" + activitiesCount);

        // A tie goes to IN_VEHICLE.
        return (vehicleConfidence >= bicycleConfidence) ?
                new DetectedActivity(DetectedActivity.IN_VEHICLE, vehicleConfidence) :
                new DetectedActivity(DetectedActivity.ON_BICYCLE, bicycleConfidence);
    }

    public void start() {
        DataLogger.logDebug("PROBABLE_TRANSPORT START");
        inVehicleCount = 0;
        onBicycleCount = 0;
        onFootCount = 0;
        stillCount = 0;
        unknownCount = 0;
        tiltingCount = 0;
        walkingCount = 0;
        runningCount = 0;
        activitiesCount = 0;
        active = true;
    }

    public void stop() {
        DataLogger.logDebug("PROBABLE_TRANSPORT STOP");
        active = false;
    }
}
