/*
 * Detects travel by airplane from cell changes. Each new cell id starts fused location updates,
 * and the first fix is compared with the location stored at the previous fix. A jump farther than
 * the configured distance after one to twenty-four hours is reported as a non-car trip to the
 * listener, in a local broadcast and in a delayed server report. Every fix is stored and stops
 * updates, and a timer stops them anyway if no fix arrives.
 */
package io.predict;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellLocation;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import com.google.gson.Gson;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LocationTracker implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener
{

    /**
     * 60 * 1000 / 6 = 10000 ms is how long updates may run after a cell change before scheduleStop
     * shuts them down.
     */
    private static final long STOP_DELAY_MS = 60 * 1000 / 6;

    private static LocationTracker instance;

    private final Gson gson;
    private final Handler handler;
    /**
     * Read once in the constructor, so the existing singleton does not see later changes to the
     * setting.
     */
    private final long minTravelDistance;

    private Context appContext;
    private LocationRequest locationRequest;
    private GoogleApiClient apiClient;

    /**
     * Set on the first detection so that at most one trip is reported per cell id; cleared when
     * the cell id changes.
     */
    private boolean alreadyDetected;

    private LocationTracker(Context context)
    {
        appContext = context;
        alreadyDetected = false;
        gson = new Gson();
        handler = new Handler(Looper.getMainLooper());

        minTravelDistance = SettingsStore.getInstance(context).getAirplaneTravelDistanceThreshold();
    }

    public static synchronized LocationTracker getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new LocationTracker(context);
        }
        return instance;
    }

    public void onCellLocationChanged(CellLocation location) {

        //Re-init airplane detection on network change
        SettingsStore settings = SettingsStore.getInstance(appContext);
        String cellId = location.toString();
        if (!cellId.equals(settings.getLastCellId())) {
            settings.setLastCellId(cellId);
            alreadyDetected = false;
            startLocationUpdates();

            // stop checking after a delay
            scheduleStop();
        }
    }

    /**
     * Cancels any earlier pending stop before posting a new one, so only the latest cell change's
     * timer runs. All exceptions are swallowed.
     */
    public void scheduleStop()
    {
        try
        {
            try
            {
                handler.removeCallbacksAndMessages(null);
            }catch (Exception ex){}

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        stopLocationUpdates();
                    }catch (Exception ex){}

                }
            }, STOP_DELAY_MS);
        }catch (Exception e){}
    }

    /**
     * Only connects the client; the request itself is made in onConnected once the connection is
     * up.
     */
    public void startLocationUpdates()
    {
        createLocationRequest();
        LocationRequest.create();

        getApiClient().connect();
    }

    /**
     * Removes updates, disconnects, then cancels the pending timed stop. Each part swallows its
     * own exceptions, so the handler is cleared even if the client calls fail.
     */
    public void stopLocationUpdates()
    {
        try
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(getApiClient(), this);
            if (getApiClient().isConnected())
            {
                getApiClient().disconnect();
            }

        }catch (Exception ex){}
        try
        {
            handler.removeCallbacksAndMessages(null);
        }catch (Exception ex){}

    }

    protected LocationRequest createLocationRequest() {
        if (locationRequest == null) {
            locationRequest = new LocationRequest();

            locationRequest.setInterval(2 * PredictUtils.ONE_SECOND_MS);

            locationRequest.setFastestInterval(2 * PredictUtils.ONE_SECOND_MS);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
        return locationRequest;
    }

    protected synchronized GoogleApiClient getApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(appContext)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        return apiClient;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        if(location == null)
            return;

        try
        {
            //Detect travel by airplane since the last stored location
            SettingsStore settings = SettingsStore.getInstance(appContext);
            String json = settings.getLastCellLocation();

            GeoPoint prevLocation = gson.fromJson(json , GeoPoint.class);
            if(prevLocation != null)
            {
                // Whole minutes between the stored fix and this one, truncated; a negative gap
                // fails the 60-minute check.
                long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(location.getTime() - prevLocation.getTime());
                // Reports only when all of these hold: the distance is above minTravelDistance, no
                // trip has been reported yet for this cell, and the gap is 60 to 1440 minutes
                // inclusive. For example, a stored fix at 10:00 and this one at 13:30 gives 210
                // minutes, which passes.
                if (prevLocation.distanceToLocation(location) > minTravelDistance && !alreadyDetected && diffInMinutes >= 60 && diffInMinutes <= 24*60)
                {
                    try
                    {
                        // Set before the reporting calls, so a failure in any of them still blocks
                        // a second report for this cell.
                        alreadyDetected = true;
                        Location oldLocation = prevLocation.toLocation();
                        PIOZone from = ZoneManager.getInstance().getZoneFor(appContext,oldLocation);
                        PIOZone to = ZoneManager.getInstance().getZoneFor(appContext,location);

                        // The key is built from the hashed device id and the current time; the
                        // segment runs from the old Location's time to now.
                        PIOTripSegment airplaneTrip = new PIOTripSegment(PredictUtils.buildKey(appContext, System.currentTimeMillis()),
                                new Date(oldLocation.getTime()), oldLocation,
                                new Date(), location,
                                TransportationMode.NON_CAR, from, to, false);

                        PredictIO.getInstance(appContext).getListener().traveledByAirplane(airplaneTrip);
                        notifyTrip(airplaneTrip);
                        PredictUtils.broadcastSegment(appContext, airplaneTrip, "TRAVELED_BY_AIRPLANE_EVENT");
                    }
                    catch (Exception e)
                    {

                    }
                }
            }

            // Stored whether or not a trip was reported, so the next comparison starts from this
            // fix.
            GeoPoint currentLocation = new GeoPoint(location);
            settings.setLastCellLocation(gson.toJson(currentLocation));
        }finally {
            // Updates stop after this fix even if storing or reporting threw.
            stopLocationUpdates();
        }
    }

    /**
     * Posts the report five seconds later on the calling thread's looper and sends it only if
     * Wi-Fi is connected at that moment; otherwise the trip is not sent from here.
     */
    private void notifyTrip(final PIOTripSegment segment)
    {
        try
        {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PredictUtils.isWifiConnected(appContext)) {
                        AppRecreationReporter.getInstance(appContext).sendTripEvent(segment, "airplane");
                    }
                }
            }, 5000);
        }catch (Exception e){e.printStackTrace();}

    }

    /**
     * Without fine or coarse location permission no request is made; the client stays connected
     * until the scheduled stop disconnects it.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(getApiClient(), createLocationRequest(), this);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {

    }

}
