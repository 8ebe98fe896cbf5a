/*
 * Callback receiving each logged trip, plus a crowd-worker status query.
 */
package io.predict.testapp.parktag;

public interface TripRecorderInterface {

    public void newTripLogged(TripDetails tDetails, boolean isCrowdWorker);

    public boolean isCrowdWorker();
    
}
