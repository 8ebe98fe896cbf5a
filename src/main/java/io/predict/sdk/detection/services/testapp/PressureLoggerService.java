/*
 * Runs as a started, sticky service that records three streams to CSV through CsvRecorder:
 * barometric pressure, fused location fixes and cell tower changes. onStartCommand registers each
 * source in its own try block, so one source that fails does not stop the others. The location
 * stream only begins once the Google API client connects and onConnected requests updates. Sensor
 * and location callbacks hand each reading to an AsyncTask that appends the row off the main
 * thread. Cell changes are logged directly from the listener, and a handler re-requests a cell
 * update after a delay. onDestroy undoes all three registrations and clears pending handler work.
 */
package io.predict.sdk.detection.services.testapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.predict.ConfigChecker;
import io.predict.CsvRecorder;
import io.predict.PredictUtils;
import io.predict.SettingsStore;

import java.io.IOException;

public class PressureLoggerService extends Service
        implements SensorEventListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private SensorManager sensorManager = null;
    private Sensor pressureSensor = null;

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    /**
     * Created on the thread that constructs the service, so the cell-update runnables it receives
     * run on that thread.
     */
    private Handler handler = new Handler();
    private TelephonyManager telephonyManager;

    /**
     * Holds the string form of the last logged cell location. Because it is static, it survives
     * service restarts within the same process, so a repeated location is not logged again.
     */
    public static String lastCellLocation = "";

    /**
     * Ten seconds: the delay before a cell update is re-requested. Divided by five, it also gives
     * the two-second location interval.
     */
    private static final long UPDATE_INTERVAL_MS = 10000L;

   @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

       try {
           sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
           // getDefaultSensor returns null on a device without a barometer.
           pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
           sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
       } catch(Exception e) {
           e.printStackTrace();
       }

       try {
           createLocationRequest();
           LocationRequest.create();
           // connect() only begins connecting; location updates are requested later, from
           // onConnected.
           getApiClient().connect();
       } catch(Exception e) {
           e.printStackTrace();
       }

       try {
           // Cell tower locations
           telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
           telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);
       }
       catch(Exception e)
       {
           e.printStackTrace();
       }

       // START_STICKY asks the system to recreate the service after it is killed and call
       // onStartCommand again, possibly with a null intent; this method does not read the intent.
       return START_STICKY;
    }

     /**
      * Starting a service that is already running creates no new instance; it calls onStartCommand
      * again.
      */
     public static void startPressureLogger(Context context) {
        try {
            Intent intent = new Intent(context, PressureLoggerService.class);
            context.startService(intent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void stopPressureLogger(Context context) {
        try {
            Intent intent = new Intent(context, PressureLoggerService.class);
            context.stopService(intent);
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service only runs while started.
        return null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        /* Get the pressure value from the sensor */
        new SensorLogTask(event.values.clone()).execute(event);
    }

    private class SensorLogTask extends AsyncTask<SensorEvent, Void, Void> {

        // Copied in onSensorChanged: the framework reuses the event and overwrites its values.
        private final float[] values;

        SensorLogTask(float[] values) {
            this.values = values;
        }

        /**
         * Only values[0], the pressure reading, is written. The events argument is not read, so
         * the copied array is the only input.
         */
        protected Void logPressure(SensorEvent... events) {
            try {
                CsvRecorder.appendRow(CsvRecorder.TYPE_BAROMETER, values[0]+"");
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Void doInBackground(SensorEvent... events) {
            return logPressure(events);
        }
    }

    /**
     * Synchronized lazy creation builds one client per service instance. Every later call,
     * including those from stopLocationUpdates, returns that same client.
     */
    protected synchronized GoogleApiClient getApiClient() {
        if(googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        return googleApiClient;
    }

    /**
     * Built once and reused. Both intervals are 10000 / 5 = 2000 ms, at balanced power accuracy.
     */
    protected LocationRequest createLocationRequest() {

        if(locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(UPDATE_INTERVAL_MS/5);
            locationRequest.setFastestInterval(UPDATE_INTERVAL_MS/5);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }

        return locationRequest;
    }

    private void requestLocationUpdates() {
        // Called from onConnected, because requesting updates needs a connected client.
        LocationServices.FusedLocationApi.requestLocationUpdates(getApiClient(), createLocationRequest(), this);
    }

    protected void stopLocationUpdates() {

        // removeLocationUpdates is only called on a connected client; a client that is not
        // connected just gets the disconnect below.
        if(getApiClient().isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(getApiClient(), this);
        }
        // Disconnecting also cancels a connection still in progress, so onConnected does not follow.
        getApiClient().disconnect();
    }

    @Override
    public void onLocationChanged(Location location) {

        // Fixes are dropped while isPredictActive is false, and logLocation also checks
        // isActivelyTracking, so a row is written only when both hold.
        if(PredictUtils.isPredictActive(this)) {
            try{
                new PressureLoggerService.LocationLogTask().execute(location);
            } catch(Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onDestroy() {

        // Location updates, the pressure listener and the cell listener are released in separate
        // try blocks so a failure in one still lets the others be removed.
        super.onDestroy();
        try {
            stopLocationUpdates();
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            /* Stop reading barometer */
            sensorManager.unregisterListener(this);
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Removes any pending cell re-request, so no CellLocation.requestLocationUpdate runs after
        // the service is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConnected(Bundle bundle) {
        requestLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    private class LocationLogTask extends AsyncTask<Location, Void, Void> {

        protected Void logLocationInBackground(Location... locations) {
            try{
                    // Only the first location passed to execute is logged; onLocationChanged
                    // always passes exactly one.
                    Location loc = locations[0];
                    logLocation(loc);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected Void doInBackground(Location... locations) {
            return logLocationInBackground(locations);
        }
    }

    /**
     * Example row: a fix at 52.1, 4.3 with speed 3.5, accuracy 10.0 and bearing 90.0 becomes
     * "52.1,4.3,3.5,10.0,90.0".
     */
    public void logLocation(Location location) throws Exception {
        if(ConfigChecker.isActivelyTracking(this)) {
            StringBuilder sb = new StringBuilder(100);
            sb.append(String.valueOf(location.getLatitude()));
            sb.append(",");
            sb.append(String.valueOf(location.getLongitude()));
            sb.append(",");
            sb.append(String.valueOf(location.getSpeed()));
            sb.append(",");
            sb.append(String.valueOf(location.getAccuracy()));
            sb.append(",");
            sb.append(String.valueOf(location.getBearing()));

            CsvRecorder.appendRow(CsvRecorder.TYPE_GPS, sb.toString());
        }
    }

    private final PhoneStateListener cellListener = new PhoneStateListener() {
        @Override
        public void onCellLocationChanged(final CellLocation location) {
            super.onCellLocationChanged(location);

            // When auto detection is off the listener stops itself, and later callbacks end before
            // anything is logged.
            if(!SettingsStore.getInstance(PressureLoggerService.this.getApplicationContext()).isAutoDetectionEnabled())
            {
                telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
                return;
            }

            // A null location is neither logged nor followed by a rescheduled request.
            if(location == null)
                return;
            try {
                // Log the cell location only when it has changed
                String cellTowerId = location.toString();
                // The comparison uses toString(), so only a change in the reported cell fields
                // writes a row. lastCellLocation is updated after logging; if logging throws, it
                // stays unchanged and the same cell is tried again on the next callback.
                if (!cellTowerId.equals(lastCellLocation)) {
                    logCellLocation(location);
                    lastCellLocation = cellTowerId;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reschedule the next cell tower update
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed runnable checks the setting again, so turning auto detection off
                    // in the meantime ends the chain of requests. Each delivered update posts the
                    // next one.
                    if(!SettingsStore.getInstance(PressureLoggerService.this.getApplicationContext()).isAutoDetectionEnabled())
                        return;
                    CellLocation.requestLocationUpdate();
                }
            }, UPDATE_INTERVAL_MS); // Register again using 10sec timer
        }
    };

    public void logCellLocation(final CellLocation cellLocation) throws Exception {
        if(ConfigChecker.isActivelyTracking(this)) {
            // Example: if toString() gives "[a,b,c]" for a GSM cell, the row is "[a:b:c]", then
            // the class name android.telephony.gsm.GsmCellLocation, then "a,b,c,,,,,". The first
            // field keeps its brackets, with commas turned into colons so it stays one column.
            String valueString = cellLocation.toString();
            valueString = valueString.replace(",", ":");
            String classString = cellLocation.getClass().getName();
            String cellTowerId = cellLocation.toString();
            cellTowerId = cellTowerId.replace("[", "").replace("]", "");
            // The padding places GSM fields first and CDMA fields after three empty columns, so
            // both share one column layout; any other type gets only empty columns.
            if (cellLocation instanceof GsmCellLocation) {
                // For GSM
                cellTowerId = cellTowerId + ",,,,,";
            } else if (cellLocation instanceof CdmaCellLocation) {
                // For CDMA
                cellTowerId = ",,," + cellTowerId;
            } else {
                // In case of unknown (change the value to match the number of elements expected
                cellTowerId = ",,,,,,,";
            }

            valueString = valueString + "," + classString + "," + cellTowerId;

            CsvRecorder.appendRow(CsvRecorder.TYPE_CELL_TOWER, valueString);

        }
    }


}
