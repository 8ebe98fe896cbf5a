// Stand-in for the Google Play services FusedLocationProviderApi, used because Robolectric has no
// Play services app. Each request is handed on to the platform LocationManager (GPS provider, the
// request's interval, no minimum distance) and each fix is passed back to the caller's listener on
// the main looper, so under Robolectric shadowOf(locationManager).simulateLocation(location) with a
// "gps" location is the GPS. The platform call needs the location permission.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> platformListeners =
            new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** A new request for a listener that already has one replaces the old request. */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        LocationManager locationManager = locationManager(client);
        android.location.LocationListener old = platformListeners.remove(listener);
        if (old != null) {
            locationManager.removeUpdates(old);
        }
        android.location.LocationListener platformListener =
                new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }
                };
        platformListeners.put(listener, platformListener);
        // Fixes always arrive on the main looper, unlike Play services, which calls back on the
        // calling thread's looper. Priority and fastest interval are ignored.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                0f, platformListener, Looper.getMainLooper());
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client,
            LocationListener listener) {
        LocationManager locationManager = locationManager(client);
        android.location.LocationListener platformListener = platformListeners.remove(listener);
        if (platformListener != null) {
            locationManager.removeUpdates(platformListener);
        }
    }

    /** Like Play services, calls need a client that is connected and built with this API. */
    private static LocationManager locationManager(GoogleApiClient client) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            throw new IllegalStateException(
                    "GoogleApiClient is not connected with " + LocationServices.API);
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
