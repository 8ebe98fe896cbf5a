/*
 * Static helpers that pass a coordinate pair to the TripTracker singleton's parking-zone or
 * map-zone update and silently swallow any exception it throws.
 */
package io.predict.testapp.parktag;

import io.predict.TripTracker;

public class PTAppFunctions {

    public static void setParkingHomeZone(double lat, double lon) {
        try {
            TripTracker.getInstance().updateParkingZone(lat, lon);
        } catch (Exception e) {

        }
    }

    public static void setMapHomeZone(double lat, double lon) {
        try {
            TripTracker.getInstance().updateMapZone(lat, lon);
        } catch (Exception e) {

        }
    }
}
