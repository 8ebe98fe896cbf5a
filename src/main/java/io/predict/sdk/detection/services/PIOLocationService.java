/*
 * Runs a started service that streams high-accuracy fused location fixes once it has been started
 * with an action, and hands each fix to the app listener, the data log and the tracking state
 * machine. While a trip is active and not yet notified, each fix also goes to the parking
 * detector, and the polling interval is retuned to the current speed band. For start and end
 * actions, a handler timer bounds the location window; when it fires, onComplete either turns a
 * start request into a search or stops updates. The call order is onStartCommand (builds the
 * request, connects), then onConnected (subscribes), then onDestroy (cancels the timer, removes
 * updates, disconnects). The static isRunning flag and lastLocation outlive a single service
 * instance.
 */
package io.predict.sdk.detection.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.predict.PredictIO;
import io.predict.TrackingStateMachine;
import io.predict.BackgroundRecorder;
import io.predict.ConfigChecker;
import io.predict.ParkingDetector;
import io.predict.DataLogger;
import io.predict.TripTracker;
import io.predict.PredictUtils;
import io.predict.SettingsStore;

public class PIOLocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, ServiceCallback {


    public final static String STARTING_POINT_ACTION = "STARTING_POINT";
    public final static String ENDING_POINT_ACTION = "ENDING_POINT";
    public final static String SEARCH_ACTION = "SEARCH";
    /**
     * Default location window for start-point requests, in seconds; a stored setting can override
     * it, and scheduleStopTimer converts it to milliseconds.
     */
    public final static int GPS_ON_TIME_SECONDS = 60;
    public final static float DEFAULT_SPEED_THRESHOLD = 15f;
    /**
     * Set on every start command, even one that stops at once for missing permissions, and cleared
     * only in onDestroy.
     */
    public static boolean isRunning = false;
    /**
     * Action of the latest start intent; onComplete may switch STARTING_POINT to SEARCH so that
     * later fixes carry the new type.
     */
    private String requestType;
    private PredictIO predictIO;
    private Context context;
    private Handler handler;
    /**
     * Static, so the latest fix stays readable through getLastLocation after this instance is
     * gone.
     */
    private static Location lastLocation;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private ParkingDetector parkingDetector;
    private TripTracker tripTracker;
    /**
     * Starts at Parking, so the first request polls every 500 ms until a fix during a trip moves
     * it to another band.
     */
    private SpeedCategory speedCategory;

    static public void startWithAction(Context context, String action) {
        final Intent serviceIntent = new Intent(context, PIOLocationService.class);
        serviceIntent.setAction(action);
        context.startService(serviceIntent);
    }

    static public void stop(Context context) {
        context.stopService(new Intent(context, PIOLocationService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        predictIO = PredictIO.getInstance(context);
        tripTracker = TripTracker.getInstance();
        parkingDetector = ParkingDetector.getInstance();
        speedCategory = SpeedCategory.Parking;
    }

    /**
     * Built lazily once per service instance. The service registers itself for connection
     * callbacks, so connect() leads to onConnected, which subscribes.
     */
    protected synchronized GoogleApiClient getApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        return apiClient;
    }

    /**
     * Built once from the current speed band; later band changes change this same object instead
     * of making a new one.
     */
    protected LocationRequest getLocationRequest() {
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(speedCategory.getIntervalMs());
            locationRequest.setFastestInterval(speedCategory.getFastestIntervalMs());
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        return locationRequest;
    }

    /**
     * Maps ground speed to a polling interval, with slower travel polled more often: under 25 km/h
     * every 500 ms, at 120 km/h or more every 60 s. Interval and fastest interval are equal in
     * every constant.
     */
    public enum SpeedCategory {
        // @formatter:off
        Parking(500, 500),      //< 25 kph
        SmallStreet(5000, 5000),   //< 40 kph
        LocalRoad(10000, 10000), //< 60 kph
        CollectorRoad(15000, 15000),//< 100 kph
        Expressway(30000, 30000),//< 120 kph
        Freeway(60000, 60000);   //< Inf
        // @formatter:on

        private final long intervalMs;
        private final long fastestIntervalMs;

        SpeedCategory(final long intervalMs, final long fastestIntervalMs) {
            this.intervalMs = intervalMs;
            this.fastestIntervalMs = fastestIntervalMs;
        }

        public long getIntervalMs() {
            return intervalMs;
        }

        public long getFastestIntervalMs() {
            return fastestIntervalMs;
        }

        /**
         * Each band includes its lower bound: 25 gives SmallStreet, 119.9 gives Expressway, 120
         * gives Freeway, and 0 gives Parking.
         */
        static public SpeedCategory fromSpeed(final double speedKph) {
            if (speedKph < 25) {
                return Parking;
            } else if (speedKph < 40) {
                return SmallStreet;
            } else if (speedKph < 60) {
                return LocalRoad;
            } else if (speedKph < 100) {
                return CollectorRoad;
            } else if (speedKph < 120) {
                return Expressway;
            } else {
                return Freeway;
            }
        }
    }

    /**
     * Called only from onConnected, because the fused API needs a connected client.
     */
    private void requestLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(getApiClient(), getLocationRequest(), this);
    }

    /**
     * Removal is skipped if the client never connected, for example when onStartCommand returned
     * early. Disconnecting also cancels a connection still in progress, so onConnected does not
     * follow.
     */
    protected void stopLocationUpdates() {
        if (getApiClient().isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(getApiClient(), this);
        }
        getApiClient().disconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        if (!PredictUtils.hasAllPermissions(PIOLocationService.this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // With no action, nothing connects and no timer runs, but the service stays started until
        // something stops it.
        if (intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        requestType = intent.getAction();
        // Makes sure the request exists before the connection callback subscribes with it.
        getLocationRequest();
        LocationRequest.create();
        getApiClient().connect();
        // SEARCH requests get no stop timer and keep receiving fixes until the service is
        // destroyed.
        if (!requestType.equals(SEARCH_ACTION)) {
            scheduleStopTimer();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The outer catch logs any processing failure. The inner one isolates listener errors, so
        // the fix is still stored and processed.
        try {
            try {
                if (predictIO.getListener() != null) {
                    predictIO.getListener().didUpdateLocation(location);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lastLocation = location;
            DataLogger.logLocation(location);
            TrackingStateMachine.getInstance().onLocation(this, this, location, handler, requestType);
            // Outside an active, un-notified trip, a fix is only recorded and passed to the state
            // machine.
            if (!ConfigChecker.isTripActive(this) || tripTracker.isNotified()) {
                return;
            }

            boolean isParking = parkingDetector.evaluateLocation(location);

            // Location speed is in m/s; categories are in km/h
            final SpeedCategory newSpeedCategory = SpeedCategory.fromSpeed(location.getSpeed() * 3.6f);
            if (speedCategory != newSpeedCategory) {
                getLocationRequest().setInterval(newSpeedCategory.getIntervalMs()).setFastestInterval(newSpeedCategory.getFastestIntervalMs());
                // Requesting again with the same listener makes the fused API apply the new
                // intervals to the existing subscription.
                LocationServices.FusedLocationApi.requestLocationUpdates(getApiClient(), getLocationRequest(), this);
                speedCategory = newSpeedCategory;
            }

            // The recent-activity check stops a burst of parking candidates from starting several
            // searches. Setting the active time first blocks the next fix, and reset() clears
            // the detector for the next candidate.
            if (isParking && !tripTracker.isRecentlyActive()) {
                DataLogger.logDebug("SEARCHING for parking " + location.getLatitude() + "," + location.getLongitude());
                tripTracker.setLastActiveTime(System.currentTimeMillis());
                BackgroundRecorder.getInstance().onSearchingForParking(context, location);
                parkingDetector.reset();
            }
        } catch (Exception e) {
            DataLogger.logException(e);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        requestLocationUpdates();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending stop timer is removed first, so onComplete cannot fire after teardown.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        stopLocationUpdates();
        isRunning = false;
    }

    private void scheduleStopTimer() {
        try {
            handler = new Handler();
            // For example, a stored value of 90 gives 90000 ms; any request other than
            // STARTING_POINT always gets 60000 ms.
            long timerTime = SettingsStore.getInstance(getApplicationContext()).getInt("gps_on_time_for_start_point", GPS_ON_TIME_SECONDS) * 1000L;
            if (!requestType.equals(STARTING_POINT_ACTION)) {
                timerTime = 60000L;
            }
            DataLogger.logDebug("Location On Time MilliSec:" + timerTime);


            // The handler is kept in a field so that onDestroy can cancel this callback.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        onComplete();
                    } catch (Exception e) {
                        DataLogger.logException(e);
                    }
                }
            }, timerTime);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onComplete() {
        if (requestType.equals(STARTING_POINT_ACTION)) { // if start

            if (ConfigChecker.isTripActive(this)) {
                DataLogger.logDebug("Request Type from STARTING_POINT to SEARCH ");
                requestType = SEARCH_ACTION;
            } else {
                DataLogger.logDebug("Location Client Disconnected STARTING_POINT");
                stopLocationUpdates();
            }
            TrackingStateMachine.getInstance().notifyStateEntered(context);
        } else if (requestType.equals(ENDING_POINT_ACTION)) {
            DataLogger.logDebug("Location Client Disconnected ENDING_POINT");
            stopLocationUpdates();
            DataLogger.logDebug(tripTracker.toString());
        }
    }

    /**
     * Never returns null: before any real fix, it returns a placeholder at 0,0 with provider
     * "NULL", cached so that repeated calls give the same object until a fix replaces it.
     */
    public static Location getLastLocation() {
        if (lastLocation == null) {
            lastLocation = new Location("NULL");
            lastLocation.setLatitude(0);
            lastLocation.setLongitude(0);
        }
        return lastLocation;
    }
}
