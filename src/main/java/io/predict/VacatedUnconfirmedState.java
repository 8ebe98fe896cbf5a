/*
 * Decides whether a possible departure is a real trip by collecting fixes until onEnter is called
 * through notifyStateEntered. Each fix may improve the trip's start location; fixes after the
 * first with accuracy of 30 m or better update the largest distance from the first fix and add
 * their speed, and every fix after the first adds to the count. The decision confirms the
 * departure through handleVacated, or returns to IDLE and resets the trip tracker. reset() clears
 * this data whenever setState leaves or enters this state.
 */
package io.predict;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import io.predict.sdk.detection.services.ServiceCallback;
import io.predict.testapp.testapps.TestAppLog;

import java.util.ArrayList;

public class VacatedUnconfirmedState extends TrackingState {

    @Override
    public String getStateName() {
        return "VACATED_UNCONFIRMED";
    }

    /**
     * Valid only between resets, that is, for one visit to this state.
     */
    private ArrayList<Float> speeds = new ArrayList<Float>();
    private Location firstLocation = null;
    private float totalDistance;
    private int locationCount;
    private final int DISTANCE_THRESHOLD_METERS = 100;


    @Override
    protected void reset() {
        super.reset();
        firstLocation = null;
        speeds.clear();
        totalDistance = 0;
        locationCount = 0;
    }

    @Override
    public void onLocationUpdate(Context context, ServiceCallback callback, final Location location, Handler handler, String action) {

        try {
            TripTracker tripTracker = TripTracker.getInstance();

            // The stored start accuracy is read before any replacement; 0 or less counts as no
            // usable start. A lower value is a better fix: a start at 25 m is replaced by a 12 m
            // fix but not by a 40 m one.
            float previousAccuracy = tripTracker.getStartLocation().getAccuracy();
            if (previousAccuracy <= 0 || location.getAccuracy() < previousAccuracy) {
                tripTracker.setStartLocation(location);
            }
            // The first fix is only the reference point and is not counted in locationCount.
            if (firstLocation == null) {
                firstLocation = location;
                totalDistance = 0;
            } else {

                float deltaDistance = location.distanceTo(firstLocation);

                // Fixes worse than 30 m are still counted but add neither distance nor speed.
                if (location.getAccuracy() <= 30) {

                    // Track the largest distance from the first location seen in this state.
                    if (deltaDistance > totalDistance) {
                        totalDistance = deltaDistance;
                        TestAppLog.sendLog("TotalDistance:" + totalDistance, TestAppLog.LOGGING_DETAIL);
                        // Example: a fix 120 m from the first one, while the start location read
                        // above had 10 m accuracy, passes the start location to the base handler,
                        // which stops updates unless the action is SEARCH.
                        if (totalDistance > DISTANCE_THRESHOLD_METERS && previousAccuracy > 0 && previousAccuracy < 15) {
                            DataLogger.logDebug("Distance Reached :" + DISTANCE_THRESHOLD_METERS);
                            super.onLocationUpdate(context, callback, tripTracker.getStartLocation(), handler, action);
                        }
                    }
                    speeds.add(location.getSpeed());
                }
                locationCount++;
            }
        } catch (Exception e) {
            DataLogger.logException(e);
        }

    }

    @Override
    public void onEnter(Context context) {

        // The count excludes the first fix, so fewer than six fixes in all confirm the departure
        // without checking speed or distance.
        if (locationCount < 5) {
            TestAppLog.sendLog("CONSIDER VALID_VACATED: locations count < 5\n", TestAppLog.LOGGING_DETAIL);
            DataLogger.logDebug("CONSIDER VALID_VACATED: locations count < 5\n");
            handleVacated(context);
            return;
        }

        float sum = 0;
        for (float item : speeds) {
            sum += item;
        }
        // If no fix was accurate enough, speeds is empty and this is 0 / 0, that is NaN; NaN fails
        // the speed test, so the distance test, then 0, decides.
        float avgSpeed = sum / speeds.size();


        String log = "VACATED_DECISION_PARAMS:"
                + " TOTAL_DISTANCE_CHANGES = " + totalDistance
                + ", AVG_SPEED = " + avgSpeed
                + ", LOCATIONS_COUNT = " + locationCount + "\n";

        TestAppLog.sendLog(log, TestAppLog.LOGGING_DETAIL);
        DataLogger.logDebug(log);
        // Location speed is in metres per second, so this needs an average above 1.5 m/s;
        // otherwise more than 100 m from the first fix also confirms.
        if (avgSpeed > 1.5) {
            handleVacated(context);
        } else if(totalDistance > DISTANCE_THRESHOLD_METERS) {
            handleVacated(context);
        } else {
            String reason = "VACATED_CANCELLED: avgSpeed !> 1 & totalDistanceChanges !> 50";
            TestAppLog.sendLog(reason,
                    TestAppLog.LOGGING_DETAIL);
            DataLogger.logDebug(reason);
            // Going back to IDLE calls no onDeparted, because notify only matters for
            // VACATED_CONFIRMED.
            TrackingStateMachine.getInstance().setState(context, TrackingStateMachine.STATE_IDLE, true);
            ConfigChecker.resetTracker(context);
        }

    }
}
