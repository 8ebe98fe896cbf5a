/*
 * Wraps AlarmManager to schedule and cancel the SDK's timed work. One-shot exact alarms cover the
 * parking, stationary, stamina and trip-pause checks, and repeating alarms cover battery status,
 * license and usage checks. Each alarm has a private factory that rebuilds the same PendingIntent,
 * with a fixed request code and action aimed at PIOComService or PIOUtilService, so the matching
 * cancel method finds it. Setting a one-shot alarm again with an equal PendingIntent replaces the
 * pending one. Parking and stamina scheduling also record their trigger time in the TripTracker
 * singleton, and parking scheduling reads SettingsStore to decide on the follow-up stationary
 * check.
 */
package io.predict;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.predict.sdk.detection.services.PIOComService;
import io.predict.sdk.detection.services.PIOUtilService;

public class AlarmScheduler {

    /**
     * 240000 ms, four minutes.
     */
    public static final long PARKING_TIMEOUT_MS = 4 * 60 * 1000;

    /**
     * 43200000 ms. The product is computed in int before widening to long and stays inside int
     * range.
     */
    public static final long HALF_DAY_MS = 12 * 60 * 60 * 1000; 
    /**
     * 120000 ms, two minutes.
     */
    public static final long  STATIONARY_CHECK_MS = 2 * 60 * 1000; 
    /**
     * 300000 ms, five minutes.
     */
    public static final long  DEVICE_USAGE_INTERVAL_MS = 5 * 60 * 1000;

    public static final long RETRY_DELAY_MS = 120000;
    /**
     * 30000 ms, the repeat period used by startUsageCheck.
     */
    public static final long USAGE_CHECK_PERIOD_MS = 30 * 1000;

    /**
     * PendingIntent matching compares action, component and request code (here 2). That lets
     * startBatteryUpdates and stopBatteryUpdates obtain the same PendingIntent, and
     * FLAG_UPDATE_CURRENT reuses it instead of creating another.
     */
    private static PendingIntent batteryStatusIntent(Context context) {
        Intent intent = new Intent(context, PIOComService.class);
        intent.setAction("mobi.parktag.sdk.ACTION_TRANSMIT_BATTERY_STATUS.");
        return PendingIntent.getService(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void startBatteryUpdates(Context context, long frequencyInSeconds) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The first delivery is due immediately, then every frequencyInSeconds * 1000 ms,
            // computed in long; for example, 300 gives 300000 ms. Exceptions are printed and
            // swallowed, so callers cannot tell whether the alarm was set.
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                frequencyInSeconds * 1000,
                batteryStatusIntent(context)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopBatteryUpdates(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(batteryStatusIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules the parking-suspected or parking-confirmed alarm. Only a confirmed parking
     * is recorded in the trip tracker; the stationary check is scheduled in both cases when enabled.
     */
    public static void scheduleParkingCheck(Context context, long delayInMillis, boolean isParkingSuspected) {
        // Example: delayInMillis 240000 at wall time T gives a trigger of T + 240000. That same
        // absolute value goes to TripTracker and is the base of the stationary check.
        long timeInMillis = System.currentTimeMillis() + delayInMillis;
        setAlarm(context, timeInMillis, parkingIntent(context, isParkingSuspected));
        // The suspected and confirmed alarms use different request codes, 99 and 100, so both can
        // be pending at once.
        if (!isParkingSuspected) {
            TripTracker.getInstance().setParking(true, timeInMillis);
        }
        if(SettingsStore.getInstance(context).isStationaryAfterArrivalDetectionEnabled()) {
            // Receives the absolute parking trigger time, not the delay, so the stationary alarm
            // lands after the parking alarm.
            scheduleStationaryCheck(context,timeInMillis);
        }
    }
    
    public static void scheduleStationaryCheck(Context context, long timeInMillis) {
        // 1000 * 30 * 7 is 210000 ms, so the stationary alarm fires 3.5 minutes after
        // timeInMillis. A second call replaces any pending stationary alarm because the
        // PendingIntent is the same.
        long triggerTime = timeInMillis + 1000 * 30 * 7;
        setAlarm(context, triggerTime, stationaryIntent(context));
    }

    /**
     * Every branch uses RTC_WAKEUP, so timeInMillis is wall-clock time and the alarm wakes the
     * device.
     */
    private static void setAlarm(Context context, long timeInMillis, PendingIntent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 this call lets the alarm fire during Doze idle.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, intent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From API 19 plain set() may be deferred and batched, so setExact keeps the requested
            // time.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, intent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, intent);
        }
    }

    private static PendingIntent parkingIntent(Context context, boolean isParkingSuspected) {
        Intent intent = new Intent(context, PIOUtilService.class);
        if (isParkingSuspected) {
            intent.setAction("mobi.parktag.sdk.ACTION_PARKING_SUSPECTED_CONFIRMED");
            return PendingIntent.getService(context, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        intent.setAction("mobi.parktag.sdk.ACTION_PARKING_CONFIRMED");
        return PendingIntent.getService(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent stationaryIntent(Context context) {
        Intent intent = new Intent(context, PIOUtilService.class);
        intent.setAction("mobi.parktag.sdk.ACTION_STATIONARY_CONFIRMED");
        return PendingIntent.getService(context, 106, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Cancels the confirmed parking alarm (code 100), clears the parking flag in TripTracker with
     * time 0, then cancels the suspected parking alarm (code 99) and the stationary alarm.
     * Battery, license, usage, stamina and trip-pause alarms keep running.
     */
    public static void cancelAllTracking(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(parkingIntent(context, false));
        TripTracker.getInstance().setParking(false, 0);
        cancelParkingCheck(context);
        cancelStationaryCheck(context);
    }

    public static void cancelParkingCheck(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(parkingIntent(context, true));
    }
    public static void cancelStationaryCheck(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(stationaryIntent(context));
    }
   
    private static PendingIntent licenseCheckIntent(Context context) {
        Intent intent = new Intent(context, PIOComService.class);
        intent.setAction("mobi.parktag.sdk.ACTION_LICENSE_CHECK.");
        return PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The first run is at now + delay, then every interval ms. Request code 1 keeps this alarm
     * apart from the battery alarm on the same service.
     */
    public static void startLicenseCheck(final Context context, final long delay, final long interval) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, interval, licenseCheckIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopLicenseCheck(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(licenseCheckIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first run is 5 seconds from now, then every 30 seconds. There is no try/catch here, so
     * AlarmManager exceptions reach the caller.
     */
    public static void startUsageCheck(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, USAGE_CHECK_PERIOD_MS, usageCheckIntent(context));
    }

    private static PendingIntent usageCheckIntent(Context context) {
        Intent intent = new Intent(context, PIOUtilService.class);
        intent.setAction("mobi.parktag.sdk.ACTION_USER_DEVICE_USAGE_CHECK");
        return PendingIntent.getService(context, 103, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void stopUsageCheck(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(usageCheckIntent(context));
    }

    /**
     * The delay is added to the current time. The absolute trigger time is what gets stored in
     * the trip tracker.
     */
    public static void scheduleStaminaCheck(Context context, long delayInMillis) {
        try {
            long timeInMillis = System.currentTimeMillis() + delayInMillis;
            // TripTracker is updated only after setAlarm returns; if setAlarm throws, the catch
            // skips the record.
            setAlarm(context, timeInMillis, staminaCheckIntent(context));
            TripTracker.getInstance().setAlarm(timeInMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 101 differs from the other PIOUtilService alarms (99, 100, 102, 103, 106), so
     * cancelStaminaCheck removes only this one.
     */
    private static PendingIntent staminaCheckIntent(Context context) {
        Intent staminaCheck = new Intent(context, PIOUtilService.class);
        staminaCheck.setAction("mobi.parktag.sdk.SONY_STAMINA_CHECK");
        return PendingIntent.getService(context, 101, staminaCheck, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancelStaminaCheck(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(staminaCheckIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void scheduleTripPause(Context context, long delayInMillis) {
        try {
            // delayInMillis is relative to now. Request code 102 means a new call replaces any
            // pause that is still pending.
            setAlarm(context, System.currentTimeMillis() + delayInMillis, tripPauseIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static PendingIntent tripPauseIntent(Context context) {
        Intent tripPause = new Intent(context, PIOUtilService.class);
        tripPause.setAction("mobi.parktag.sdk.ACTION_TRIP_RECORDER_PAUSE");
        return PendingIntent.getService(context, 102, tripPause, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancelTripPause(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(tripPauseIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
