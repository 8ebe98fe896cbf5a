// Stand-in for the Google Play services ActivityRecognitionApi, used because Robolectric has no
// Play services app. It keeps the PendingIntent (and interval) it is given; the phone's part, a
// try or a test, reads them with getPendingIntent() and getIntervalMillis() and sends
// ActivityRecognitionResults to the PendingIntent (see ActivityRecognitionResult for the extra).
// The registration outlives the client's disconnect(), as with Play services.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognitionApi {

    private static PendingIntent pendingIntent;
    private static long intervalMillis;

    ActivityRecognitionApi() {
    }

    /**
     * Only one PendingIntent is kept across all clients, so a second request replaces the first;
     * Play services returns a PendingResult, this stub returns nothing.
     */
    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
            PendingIntent callbackIntent) {
        checkConnected(client);
        synchronized (ActivityRecognitionApi.class) {
            pendingIntent = callbackIntent;
            intervalMillis = detectionIntervalMillis;
        }
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        checkConnected(client);
        synchronized (ActivityRecognitionApi.class) {
            if (pendingIntent != null && pendingIntent.equals(callbackIntent)) {
                pendingIntent = null;
                intervalMillis = 0;
            }
        }
    }

    /** The registered PendingIntent, or null when none is registered. */
    public static synchronized PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    /** The registered detection interval in milliseconds, or 0 when none is registered. */
    public static synchronized long getIntervalMillis() {
        return intervalMillis;
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.hasConnectedApi(ActivityRecognition.API)) {
            throw new IllegalStateException(
                    "GoogleApiClient is not connected with " + ActivityRecognition.API);
        }
    }
}
