// Stand-in for the Google Play services interface Geofence, used because Robolectric has no Play
// services app. GeofencingEvent builds the triggering geofences from their request ids.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    /**
     * There is no GEOFENCE_TRANSITION_DWELL (4) here, unlike Play services.
     */
    int GEOFENCE_TRANSITION_EXIT = 2;

    String getRequestId();
}
