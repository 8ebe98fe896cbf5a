// Stand-in for the Google Play services class GeofencingEvent, used because Robolectric has no Play
// services app. The event is read from the intent's extras, which the phone's part (a try or a
// test) puts there:
//     "gms.geofence.error"        int, the error code; absent means no error
//     "gms.geofence.transition"   int, Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT
//     "gms.geofence.request_ids"  ArrayList<String>, request ids of the triggering geofences
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    private static final String EXTRA_ERROR = "gms.geofence.error";
    private static final String EXTRA_TRANSITION = "gms.geofence.transition";
    private static final String EXTRA_REQUEST_IDS = "gms.geofence.request_ids";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /** Null for a null intent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<>();
        ArrayList<String> requestIds = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            for (final String requestId : requestIds) {
                geofences.add(new Geofence() {
                    @Override
                    public String getRequestId() {
                        return requestId;
                    }
                });
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1), geofences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    /** -1 when there is no error. */
    public int getErrorCode() {
        return errorCode;
    }

    /** -1 when the intent names no transition. */
    public int getGeofenceTransition() {
        return transition;
    }

    /** Empty when the intent names no geofences. */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
