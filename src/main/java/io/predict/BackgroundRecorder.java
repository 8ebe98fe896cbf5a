/*
 * Process-wide singleton that turns trip lifecycle events into listener callbacks, local
 * broadcasts, reporter calls and, when trip recording is configured, CSV rows and TripDetails
 * fields. The events are departure, transport mode, searching for parking, cancelled departure,
 * parked, suspected parking and stationary. Its shared state is the departed flag, the current
 * TripDetails and a DeviceUsageMonitor that is started on departure and finished on parking or
 * cancellation. The arrival-side handlers call ensureDeparted first, so a departure is attempted
 * before any arrival or cancellation is reported, and reset clears the flag and stops prediction
 * and sensors. Each handler reads trip data from the TripTracker singleton, and most failures are
 * caught and printed.
 */
package io.predict;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.DetectedActivity;

import io.predict.sdk.detection.services.testapp.PressureLoggerService;
import io.predict.sdk.detection.services.testapp.SensorLoggerService;
import io.predict.testapp.parktag.TripDetails;
import io.predict.testapp.parktag.TripRecorder;
import io.predict.testapp.parktag.TripRecorderInterface;

import java.io.IOException;

public class BackgroundRecorder {
    /**
     * Filled in stages by departure, searching and parking; reset leaves it alone, and only
     * resetTripDetails or resetInstance replaces it.
     */
    private TripDetails tripDetails = new TripDetails();
    /**
     * Replaced by a fresh monitor on each accepted departure, and finished on cancellation
     * (without stats) or parking (with stats).
     */
    private DeviceUsageMonitor departureTimer = new DeviceUsageMonitor();
    private static BackgroundRecorder instance;

    /**
     * Guards onDeparted against repeated departure events; it is set there and cleared by reset or
     * setDeparted(false).
     */
    private boolean departed = false;

    /**
     * Synchronized so concurrent first calls create a single instance; later calls return that
     * same object.
     */
    public static synchronized BackgroundRecorder getInstance() {
        if (instance == null) {
            instance = new BackgroundRecorder();
        }
        return instance;
    }

    private BackgroundRecorder() {
        departed = false;
        DataLogger.logStmp("++ ParkTagCallbacks Instance Created");
    }

    /**
     * Drops all state by building a new instance; anyone still holding the old reference keeps
     * using it. System.gc only requests a collection.
     */
    public static synchronized void resetInstance() {
        instance = null;
        instance = new BackgroundRecorder();
        System.gc();
    }

    public void setDeparted(boolean isDeparted) {
        this.departed = isDeparted;
    }

    public boolean isDeparted() {
        return departed;
    }

    public TripDetails getTripDetails() {
        return this.tripDetails;
    }

    public DeviceUsageMonitor getDepartureTimer() {
        return this.departureTimer;
    }

    /**
     * Triggered when driver is confirmed departed
     */
    public void onDeparted(Context context) {
        TripTracker tripTracker = TripTracker.getInstance();
        // A departure is accepted only when none is recorded yet and the tracker reports stopped;
        // otherwise the whole call does nothing.
        if (departed == false && tripTracker.isStopped()) {
            departed = true;
            tripTracker.generateUuid(context);
            SettingsStore store = SettingsStore.getInstance(context);

            // Listener, broadcast and reporter steps need server vacated detection, and the
            // listener and broadcast also need notifications enabled.
            if (store.isServerVacatedDetection()) {
                if (PredictUtils.isNotificationEnabled(context)) {
                    try {
                        // set zone for vacated event
                        try {
                            // Any failure in the zone lookup is dropped by the empty catch, so the
                            // departed event is still built and sent, only without a departure
                            // zone.
                            ZoneManager zoneManager = ZoneManager.getInstance();
                            tripTracker.setDepartureZone(zoneManager.getZoneFor(context, tripTracker.getStartLocation()));
                        } catch (Exception e) {

                        }
                        PredictIOListener listener = PredictIO.getInstance(context).getListener();
                        PIOTripSegment tripSegment = tripTracker.buildTripSegment(context);
                        // A missing listener skips only the callback; the broadcast is still sent.
                        if (listener != null) {
                            listener.departed(tripSegment);
                        }
                        PredictUtils.broadcastSegment(context, tripSegment, "DEPARTED_EVENT");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                AppRecreationReporter reporter = AppRecreationReporter.getInstance(context);
                reporter.reportDeparture(tripTracker.getStartLocation(), tripTracker.getTripStartTime(), tripTracker.getActivityType().getLabel());
            }

            // A new monitor is created per departure and started at the current wall-clock time; a
            // start failure is only printed.
            departureTimer = new DeviceUsageMonitor();
            try {
                departureTimer.start(context, System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }


            // The battery result both sets the recorder's pause flag and gates the recording block
            // below; onVehicleParked later skips recording while paused.
            boolean isBatteryLevelAbove = PredictUtils.isBatteryLevelAbove(context);
            if (isBatteryLevelAbove) {
                TripRecorder.getInstance().setPause(false);
            } else {
                TripRecorder.getInstance().setPause(true);
            }

            if (ConfigChecker.isTripRecording(context) && isBatteryLevelAbove) {
                try {

                    try{
                        // Old CSV files are cleared and the cell location is reset before this
                        // trip's rows; a failure here does not stop the vacated row from being
                        // appended.
                        CsvRecorder.clearOldFiles();
                        PressureLoggerService.lastCellLocation = "";
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    CsvRecorder.appendRow(CsvRecorder.TYPE_COMMON
                            , "tragga_event,vacated_parking,"
                    );
                    // The departure fields come from the tracker's start time and start location,
                    // not the current time, unlike the searching fields.
                    tripDetails.vacatedTimeStamp = tripTracker.getTripStartTime();
                    tripDetails.vacatedLat = tripTracker.getStartLocation().getLatitude();
                    tripDetails.vacatedLon = tripTracker.getStartLocation().getLongitude();
                    tripDetails.vacatedBatteryLvl = PredictUtils.getBatteryPercent(context);

                    // Sensor and pressure logging start only for crowd workers, and a trip pause
                    // alarm is scheduled using the configured maximum recording millis.
                    if (TripRecorder.getInstance().getListener().isCrowdWorker()) {
                        SensorLoggerService.start(context);
                        PressureLoggerService.startPressureLogger(context);
                        long stopMillis = SettingsStore.getInstance(context).getTripRecordingMaxMillis();
                        AlarmScheduler.scheduleTripPause(context, stopMillis);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

             // Logged for every accepted departure, whatever the server detection and recording
             // settings.
             DataLogger.logInterface("departed", tripTracker.getStartLocation() + "," + tripTracker.getTripStartTime());
        }
    }

    public void onTransportationDetected(Context context) {
        try {
            PredictIOListener listener = PredictIO.getInstance(context).getListener();
            TripTracker tripTracker = TripTracker.getInstance();
            TransportDetector transportDetector = TransportDetector.getInstance();
            DetectedActivity probableTransport = transportDetector.getProbableActivity();
            // If there is no probable activity, the call here throws, and the catch below abandons
            // the handler, so no transport event is sent.
            DataLogger.logDebug("DetectedActivity probableTransport=" + probableTransport.toString());
            // The type is switched to BICYCLE only for cycling with confidence of at least 60, so
            // a confidence of 59 leaves the type as it was; no other activity changes it here.
            if (probableTransport.getType() == DetectedActivity.ON_BICYCLE && probableTransport.getConfidence() >= 60) {
                tripTracker.setActivityType(ActivityMode.BICYCLE);
            }
            PIOTripSegment tripSegment = tripTracker.buildTripSegment(context);
            if (listener != null) {
                listener.detectedTransportationMode(tripSegment);
            }
            PredictUtils.broadcastSegment(context, tripSegment, "DETECTED_TRANSPORTATION_MODE_EVENT");
            AppRecreationReporter reporter = AppRecreationReporter.getInstance(context);
            reporter.reportTransportMode(tripSegment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSearchingForParking(Context context, Location location) {
        try {
            PredictIOListener listener = PredictIO.getInstance(context).getListener();
            if (listener != null) {
                listener.searchingInPerimeter(location);
            }
            PredictUtils.broadcastLocation(context, location, "SEARCHING_PARKING_EVENT");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs outside the try above, so it proceeds even if notifying failed, and its own
        // exceptions reach the caller; unlike the other events, it is not gated by server
        // detection.
        TripTracker tripTracker = TripTracker.getInstance();
        AppRecreationReporter reporter = AppRecreationReporter.getInstance(context);
        reporter.reportSearching(tripTracker.getStartLocation(), location, tripTracker.getTripStartTime());

        if (ConfigChecker.isTripRecording(context)) {
            try {

                CsvRecorder.appendRow(CsvRecorder.TYPE_COMMON
                        , "tragga_event,looking_for_parking,"
                );
                // The search time is the current clock, not the location's own timestamp.
                tripDetails.searchingTimeStamp = System.currentTimeMillis();
                tripDetails.searchingLat = location.getLatitude();
                tripDetails.searchingLon = location.getLongitude();
                tripDetails.searchingBatteryLvl = PredictUtils.getBatteryPercent(context);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onDepartureCanceled(Context context, TripValidator.ValidationResult validationResult) {
        // May first run onDeparted, so a cancellation can emit departed and cancelled events back
        // to back.
        ensureDeparted(context);
        AlarmScheduler.cancelStationaryCheck(context);

        SettingsStore store = SettingsStore.getInstance(context);
        // Gated by server parked detection, not vacated detection.
        if (store.isServerParkedDetection()) {

            TripTracker tripTracker = TripTracker.getInstance();

            // notify listener
            if (PredictUtils.isNotificationEnabled(context)) {
                try {
                    PredictIOListener listener = PredictIO.getInstance(context).getListener();

                    PIOTripSegment tripSegment = tripTracker.buildTripSegment(context);
                    if (listener != null) {
                        listener.canceledDeparture(tripSegment);
                    }
                    PredictUtils.broadcastSegment(context, tripSegment, "CANCELED_DEPARTURE_EVENT");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            AppRecreationReporter reporter = AppRecreationReporter.getInstance(context);
            // This call is outside any try, so a null end location throws to the caller and skips
            // the CSV row, the monitor finish and the reset below.
            reporter.reportCanceledDeparture(validationResult, tripTracker.getStartLocation(),
                    tripTracker.getEndLocation(), tripTracker.getTripStartTime(), tripTracker.getEndLocation().getTime());
        }

        if (ConfigChecker.isTripRecording(context)) {
            try {
                CsvRecorder.appendRow(CsvRecorder.TYPE_COMMON
                        , "tragga_event,vacated_parking_cancelled,"
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // reset shares this try, so it runs only if finish completes without throwing.
            departureTimer.finish(context, System.currentTimeMillis(), null);
            reset(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onVehicleParked(Context context) {
        ensureDeparted(context);

          DataLogger.logStmp("---> onVehicleParked Called");

        TripTracker tripTracker = TripTracker.getInstance();

        // notification
        SettingsStore store = SettingsStore.getInstance(context);
        if (store.isServerParkedDetection()) {

            if (PredictUtils.isNotificationEnabled(context)) {
                try {
                    // set zone for arrival event
                    try {
                        ZoneManager zoneManager = ZoneManager.getInstance();
                        tripTracker.setArrivalZone(zoneManager.getZoneFor(context, tripTracker.getEndLocation()));
                    } catch (Exception e) {
                    }
                    PredictIOListener listener = PredictIO.getInstance(context).getListener();
                    PIOTripSegment tripSegment = tripTracker.buildTripSegment(context);
                    // The pending segment is stored only when server parked detection and
                    // notifications are both on; onBeingStationary builds from the tracker's
                    // pending state.
                    TripTracker.setPendingSegment(tripSegment);
                    if (listener != null) {
                        listener.arrived(tripSegment);
                    }
                    PredictUtils.broadcastSegment(context, tripSegment, "ARRIVED_EVENT");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            AppRecreationReporter reporter = AppRecreationReporter.getInstance(context);
            reporter.reportArrival(tripTracker.getStartLocation(), tripTracker.getEndLocation(), tripTracker.getTripStartTime(),
                    tripTracker.getTripEndTime(), tripTracker.getActivityType().getLabel());
        }

        // Passed to finish and then attached to the trip details; a cancelled departure passes
        // null instead.
        UsageStats stats = new UsageStats();
        try {
            departureTimer.finish(context, System.currentTimeMillis(), stats);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Recording also requires that the pause flag set at departure is off, which means the
        // battery check passed then.
        if (ConfigChecker.isTripRecording(context) && !TripRecorder.getInstance().isPaused()) {
            try {
                CsvRecorder.appendRow(CsvRecorder.TYPE_COMMON
                        , "tragga_event,vehicle_parked,"
                );
                tripDetails.parkedTimeStamp = tripTracker.getEndLocation().getTime();
                tripDetails.parkedLat = tripTracker.getEndLocation().getLatitude();
                tripDetails.parkedLon = tripTracker.getEndLocation().getLongitude();
                tripDetails.parkedBatteryLvl = PredictUtils.getBatteryPercent(context);
                tripDetails.deviceUsageData = stats;
                // Only long trips get the trip-details CSV and the recorder callback; shorter
                // trips stop after the parked row and fields.
                if (PredictUtils.isLongTrip(tripDetails)) {

//                    CSV trip details Code spinet starts
                    StringBuilder csv = new StringBuilder(100);
                    // The CSV holds a header line followed by one data row for this trip.
                    csv.append(TripDetails.getHeader(","));
                    csv.append("\n" + tripDetails.toCSV(",",context));
                    try {
                        CsvRecorder.overwriteCsv(csv.toString(), 6);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // CSV TRIP DETAILS code snippet ends

                    TripRecorderInterface recorder = TripRecorder.getInstance().getListener();
                    recorder.newTripLogged(tripDetails, recorder.isCrowdWorker());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs whether or not recording succeeded; the trip stop below is built afterwards from
        // the tracker.
        reset(context);

        try {
            TripStop tripStop = new TripStop(
                    tripTracker.buildTripSegment(context));
            ZoneManager zoneManager = ZoneManager.getInstance();
            // Any exception from building or processing the trip stop is silently dropped.
            zoneManager.processLocation(context, tripStop);
        } catch (IOException ioe) {

        } catch (Exception e) {

        }
    }

    /**
     * Unlike onVehicleParked, it neither finishes the usage monitor, records CSV nor resets, so
     * the trip stays departed.
     */
    public void onVehicleParkedSuspected(Context context) {
        ensureDeparted(context);

        DataLogger.logStmp("---> onVehicleParkedSuspected Called");

        TripTracker tripTracker = TripTracker.getInstance();

        // notification
        SettingsStore store = SettingsStore.getInstance(context);
        if (store.isServerParkedDetection() && PredictUtils.isNotificationEnabled(context)) {
            try {
                // set zone for arrival event
                try {
                    ZoneManager zoneManager = ZoneManager.getInstance();
                    tripTracker.setArrivalZone(zoneManager.getZoneFor(context, tripTracker.getEndLocation()));
                } catch (Exception e) {
                }
                PredictIOListener listener = PredictIO.getInstance(context).getListener();
                PIOTripSegment tripSegment = tripTracker.buildTripSegment(context);

                if (listener != null) {
                    listener.suspectedArrival(tripSegment);
                }
                PredictUtils.broadcastSegment(context, tripSegment, "SUSPECTED_ARRIVAL_EVENT");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Not gated by server detection and does not call ensureDeparted; the segment comes from the
     * tracker's pending state.
     */
    public void onBeingStationary(Context context, boolean isTripStop) {
        if (PredictUtils.isNotificationEnabled(context)) {
            try {
                PredictIOListener listener = PredictIO.getInstance(context).getListener();
                PIOTripSegment tripSegment = TripTracker.getInstance().buildPendingSegment(isTripStop);
                if (listener != null) {
                    listener.beingStationaryAfterArrival(tripSegment);
                }
                PredictUtils.broadcastSegment(context, tripSegment, "BEING_STATIONARY_AFTER_ARRIVAL_EVENT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Called by reset; it stops both loggers and cancels the trip pause alarm that onDeparted may
     * have scheduled.
     */
    public void stopSensors(Context context){
        SensorLoggerService.stop(context);
        PressureLoggerService.stopPressureLogger(context);
        AlarmScheduler.cancelTripPause(context);
    }

    public void onActivationFailed(Context context, int statusCode) {
        try {
            PredictIO.PIOActivationListener activationListener = PredictIO.getInstance(context).getActivationListener();
            if (activationListener != null) {
                activationListener.onActivationFailed(statusCode);
            }

            // Logged only if nothing above threw; a missing activation listener still reaches this
            // line.
            DataLogger.logInterface("activationFailed", statusCode + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves tripDetails and departureTimer untouched, so the finished trip's data stays readable
     * until resetTripDetails.
     */
    private void reset(Context context) {
        departed = false;
        ConfigChecker.stopTransportModePrediction(context);
        stopSensors(context);
    }

    public void resetTripDetails() {
        tripDetails = new TripDetails();
    }

    private void ensureDeparted(Context context) {
        // report a departure first if none has been reported yet
        if (!isDeparted()) {
            onDeparted(context);
        }
    }
}
