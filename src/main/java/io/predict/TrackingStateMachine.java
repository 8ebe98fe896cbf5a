/*
 * Runs the trip tracking states as a singleton that holds one object for each of the four STATE_
 * constants and passes activity and location events to the current one. setState resets both the
 * old and the new state object and, on a notified move to VACATED_CONFIRMED, reports the departure
 * to BackgroundRecorder. setState does not call onEnter; notifyStateEntered has to be called
 * separately for a state's entry logic to run.
 */
package io.predict;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.DetectedActivity;

import io.predict.sdk.detection.services.ServiceCallback;

public class TrackingStateMachine {


    public static final int STATE_IDLE = 0;
    public static final int STATE_VACATED_UNCONFIRMED = 1;
    public static final int STATE_VACATED_CONFIRMED = 2;
    public static final int STATE_PARKED_UNCONFIRMED = 3;
    private static TrackingStateMachine instance;

    public static synchronized TrackingStateMachine getInstance() {

        if (instance == null) {
            instance = new TrackingStateMachine();
        }
        return instance;
    }

    TrackingStateMachine() {

    }

    /**
     * Indexed by the STATE_ constants; a state outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException at states[state] in setState.
     */
    private TrackingState[] states = new TrackingState[4];


    private int currentState = STATE_IDLE;

    {
        states[STATE_IDLE] = new IdleState();
        states[STATE_VACATED_UNCONFIRMED] = new VacatedUnconfirmedState();
        states[STATE_VACATED_CONFIRMED] = new VacatedConfirmedState();
        states[STATE_PARKED_UNCONFIRMED] = new ParkedUnconfirmedState();
    }


    /**
     * Only replaces the singleton: the machine this is called on keeps its states, and callers
     * must call getInstance again to reach the new one.
     */
    public void reset() {
        instance = new TrackingStateMachine();
    }


    public void setState(Context context, int state, boolean notify) {

        PredictUtils.logMessage("<<<>>> state changed to " + states[state].getStateName());
        // Resetting on leave and on entry starts each visit clean; for example, moving to
        // VACATED_UNCONFIRMED clears its speeds, distance and count.
        states[currentState].reset();
        // notify matters only for VACATED_CONFIRMED; moves to other states never call onDeparted.
        if (state == TrackingStateMachine.STATE_VACATED_CONFIRMED && notify) {
            BackgroundRecorder.getInstance().onDeparted(context);
        }
        currentState = state;
        states[currentState].reset();

    }


    public void onActivity(Context context, DetectedActivity activity) {

        // The last seen activity is stored before the current state acts on it.
        TripTracker.setLastSeenActivity(context, activity.getType());
        states[currentState].onActivityChanged(this, context, activity);
    }


    public void onLocation(Context context, ServiceCallback callback, Location location, Handler handler, String action) {

        states[currentState].onLocationUpdate(context, callback, location, handler, action);
    }

    public void notifyStateEntered(Context context) {
        states[currentState].onEnter(context);
    }

    public String getStateName() {
        return states[currentState].getStateName();
    }
}
