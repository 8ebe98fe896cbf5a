/*
 * Static helpers shared across the library: date formatting, toasts, Play services checks, and
 * battery, network, permission and airplane-mode queries. They also cover device-id hashing,
 * sensor rate conversion, and local broadcasts of trip segments and locations. Most read system
 * state through the given Context on each call and keep no state of their own. Several catch
 * exceptions and fall back to a fixed result instead of throwing.
 */
package io.predict;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.DetectedActivity;

import io.predict.testapp.parktag.TripDetails;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PredictUtils {

    public static final boolean LOGGING_ENABLED = true;

    public static final boolean TRACKING_ENABLED = true;

    public static final String EMPTY = "";

    /**
     * Returned by getBatteryPercent when the battery broadcast lacks a level or a scale.
     */
    public static final float DEFAULT_BATTERY_LEVEL = 50f;

    public static final long ONE_MINUTE_MS = 1000 * 60;

    public static final long ONE_SECOND_MS = 1000;

    public static final long UNIT_COUNT = 1;

    public static final int MS_PER_SECOND = 1000;

    public static final float CHARGE_DELTA_LOW = -20;

    public static final float CHARGE_DELTA_HIGH = -80;

    public static final int SAMPLE_SIZE = 30;

    public static final long DELAY_MS = 40 * 1000;

    /**
     * Gives text such as year-month-day, a literal T, the time with milliseconds, then a numeric
     * zone offset like +0100.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Formats the date string into {@value #DATE_FORMAT} format
     *
     * @param date the date
     * @return formatted date string
     */
    public static final String formatDate(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; it
        // uses the device's default zone and locale.
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /**
     * Formats the timestamp into {@value #DATE_FORMAT} format
     *
     * @param timestamp the time in milliseconds
     * @return formatted time string
     */
    public static final String formatTimestamp(long timestamp) {
        // DateFormat.format accepts a Number, so the long is boxed and formatted as epoch
        // milliseconds.
        return new SimpleDateFormat(DATE_FORMAT).format(timestamp);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToastResId(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * On failure, shows the Play services error dialog for the result code, with request code 0,
     * and returns false.
     */
    public static boolean checkPlayServices(Activity context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int playServicesResult = apiAvailability.isGooglePlayServicesAvailable(context);

        if (ConnectionResult.SUCCESS == playServicesResult) {
            return true;
        } else {
            final int Play_Service_Resolution_request = 0;
            apiAvailability.getErrorDialog(context, playServicesResult, Play_Service_Resolution_request).show();
        }
        return false;
    }

    public static boolean isPlayServicesAvailable(Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int playServicesResult = apiAvailability.isGooglePlayServicesAvailable(context);

        if (ConnectionResult.SUCCESS == playServicesResult) {
            return true;
        } else {
            return false;
        }
    }

    public static float getBatteryPercent(Context context) {

        float batteryPercent = DEFAULT_BATTERY_LEVEL;
        // Registering a null receiver just returns the last sticky battery broadcast without
        // subscribing.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1) {
            batteryPercent = DEFAULT_BATTERY_LEVEL;
        }
        else {
            // Scaled to a percent: level 45 of scale 100 gives 45.0, and level 3 of scale 5 gives
            // 60.0.
            batteryPercent =  ((float)level / (float)scale) * 100.0f;
        }
        return batteryPercent;
    }

    public static void logFormatted(String format, Object... args) {
    }

    public static void logMessage(String message) {
    }

    public static void logError(Throwable e) {
    }

    public static void logPair(String name, String value) {
    }

    /**
     * Checks only the GPS provider, not network location.
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Matches both the class name and this app's package, so a service with the same name in
     * another app does not count.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if(context.getPackageName().equals(service.service.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isNotificationEnabled(Context context)
    {
        String serverTransportMode = SettingsStore.getInstance(context).getString("server_transport_mode_prediction_callback_mode",
                SettingsStore.DEFAULT_TRANSPORT_MODE);
        String trip = TripTracker.getInstance().getActivityType().getLabel();

        // True if a trip is being recorded, the server mode is the all label, the server mode
        // equals the current trip's activity label, or that label is undetermined.
        boolean ret = ConfigChecker.isTripRecording(context) || serverTransportMode.equals(ActivityMode.ALL.getLabel()) ||  serverTransportMode.equals(trip)
                || ActivityMode.UNDETERMINED.getLabel().equals(trip);

        DataLogger.logDebug("notifyEnabled= " + ret + " ServerTransportMode= " + serverTransportMode);

        return ret;

    }

    /**
     * The Android ID is returned only after passing through sha256Hex.
     */
    public static String getDeviceId(Context context)
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return sha256Hex(androidId);
    }

    /**
     * Returns an empty string for null or blank input, or if SHA-256 is unavailable. Otherwise it
     * appends P, hashes the default-charset bytes and returns 64 lowercase hex digits.
     */
    public static String sha256Hex(String base) {
        String hash = "";
        if (base == null || base.trim().equals("")) {
            hash = "";
        } else {
            base = base + "P";
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.reset();
                byte[] hashedBytes = digest.digest(base.getBytes());
                StringBuffer hexString = new StringBuffer();
                for (byte b : hashedBytes) {
                    String hex = Integer.toHexString(0xFF & b);
                    // Pads single-digit bytes so each takes two digits; for example, 0x0A becomes
                    // 0a, not a.
                    if (hex.length() == 1) hexString.append('0');
                    hexString.append(hex);
                }
                hash = hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return hash;
    }

    /**
     * Reads the platform's internal power profile by reflection; any failure, such as the class or
     * method being absent, gives -1.
     */
    public static double getBatteryCapacity(Context context) {
        Object powerProfile = null;

        final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";

        double batteryCapacity = 0;

        try {
            powerProfile = Class.forName(POWER_PROFILE_CLASS)
                    .getConstructor(Context.class)
                    .newInstance(context);

            batteryCapacity = (Double) Class
                    .forName(POWER_PROFILE_CLASS)
                    .getMethod("getAveragePower", java.lang.String.class)
                    .invoke(powerProfile, "battery.capacity");

        } catch (Exception e) {
            e.printStackTrace();
            batteryCapacity = -1;
        }
        return batteryCapacity;
    }

    /**
     * Stops the battery alarm, marks the start level unset with -1, then restarts the alarm with
     * the new interval, so the next reading starts from an unset level.
     */
    public static void resetTracking(Context context, long batterySyncInterval)
    {
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.setBatteryReportingInterval(batterySyncInterval);

        AlarmScheduler.stopBatteryUpdates(context);
        settings.setBatteryStartLevel(-1);
        AlarmScheduler.startBatteryUpdates(context, batterySyncInterval);
    }

    /**
     * Looks only at the Wi-Fi network type; a missing connectivity service answers false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifiInfo != null && wifiInfo.isConnected();
        } else {
            return false;
        }
    }

    /**
     * A network that is still CONNECTING counts as active, so true does not guarantee that data
     * can flow yet.
     */
    public static boolean hasActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] networkInfoArr = cm.getAllNetworkInfo();

            if (networkInfoArr != null) {
                for (int i = 0; i < networkInfoArr.length; i++) {
                    if (networkInfoArr[i].getState() == NetworkInfo.State.CONNECTED
                            || networkInfoArr[i].getState() == NetworkInfo.State.CONNECTING) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Two minutes of analysis time or more counts as long. If the usage data cannot be read, for
     * example because it is null, the trip is treated as long.
     */
    public static boolean isLongTrip(TripDetails trip)
    {
        try
        {
            if (trip.deviceUsageData.analysisTimeSec >= 2*60)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public static boolean isCharging(Context context)
    {
        Intent batteryState = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryState.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging.
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public static boolean isPredictActive(Context context)
    {
        PredictIO predictIO = PredictIO.getInstance(context);
        return predictIO.getStatus() == PredictIOStatus.ACTIVE;
    }

    public static boolean isSonyDevice()
    {
        // An exact, case-sensitive match on the brand string.
        return "Sony".equals(Build.BRAND);
    }

    /**
     * Deletes each entry in dir whose name does not end with fileToKeepExt. A path that is not a
     * directory returns at once, and a failed entry is skipped so the rest are still tried.
     */
    public static void deleteFilesNotEndingWith(String dir, String fileToKeepExt) {
        try{
            File dirF = new File(dir);
            if (dirF.isDirectory() == false) {
                return;
            }
            String[] children = dirF.list();
            for (int i = 0; i < children.length; i++) {
                try{
                    File file = new File(dirF, children[i]);
                    if (file.getName().endsWith(fileToKeepExt) == false) {
                        file.delete();
                    }
                }catch(Exception e1){

                }
            }
        }catch(Exception e2){
            e2.printStackTrace();
        }
    }

    /**
     * True when the battery percent is strictly above the pause threshold; any error also answers
     * true.
     */
    public static boolean isBatteryLevelAbove(Context context)
    {
        try
        {
            float level = getBatteryPercent(context);

            return level > SettingsStore.getInstance(context).getPauseTripRecordingOnMinBattery();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Gets the state of Airplane Mode.
     *
     * @param context
     * @return true if enabled.
     */
    @TargetApi(17)
    public static boolean isAirplaneModeOn(Context context) {
        // API 17 moved the setting from System to Global, so the older table is read only below
        // that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    /**
     * Converts a rate in Hz to a period in microseconds: 50 Hz gives 1/50 * 1000 * 1000 = 20000. A
     * rate of 0 uses flagDefaultInterval as the rate.
     */
    public static int toIntervalMicros(double rateHz, long flagDefaultInterval) {
        if (rateHz == 0) {
            rateHz = flagDefaultInterval;
        }
        return (int) ((1d / rateHz) * ONE_SECOND_MS * MS_PER_SECOND);
    }

    /**
     * The inverse of toIntervalMicros: 20000 microseconds gives 1 / 0.02 = 50 Hz, and an interval
     * of 0 gives infinity.
     */
    public static double fromIntervalMicros(int interval) {
        return 1d / ((double)interval / (double)ONE_SECOND_MS / (double)MS_PER_SECOND );
    }


    /**
     * True only on the thread that owns the main looper.
     */
    public static boolean isMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns false when all permissions are already granted; when some are missing, it stops the
     * tracker and returns true.
     */
    public static boolean startIfPermitted(Context context)
    {
        if (PredictUtils.hasAllPermissions(context))
        {
            return false;
        }
        else
        {
            try
            {
                // A failure to stop is only logged; the answer is still true because permissions
                // are missing.
                ConfigChecker.stopTracker(context);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Stops at the first missing permission; an empty list counts as all granted.
     */
    public static boolean hasAllPermissions(Context context)
    {
        String[] permissions = PredictIO.getAllRequiredDangerousPermissions();

        for (String permission : permissions)
        {
            if (!PredictUtils.hasPermission(context, permission))
            {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermission(Context context, String permission)
    {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Maps Play services activity codes to labels; any code not listed, such as walking or
     * running, becomes unknown.
     */
    public static String activityName(int type)
    {
        switch (type)
        {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.UNKNOWN:
                return "unknown";
            case DetectedActivity.TILTING:
                return "tilting";
            default:
                return "unknown";
        }
    }

    public static Date dateFromMillis(long millis)
    {
        // Zero is treated as no time and gives null.
        return (millis != 0) ? new Date(millis) : null;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process registered for
     * intentId see it. The segment is stored under the extra key PIOTripSegment.
     */
    public static void broadcastSegment(Context context, PIOTripSegment segment, String intentId) {
        Intent intent = new Intent(intentId);
        intent.putExtra("PIOTripSegment", segment);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastLocation(Context context, Location location, String intentId) {
        Intent intent = new Intent(intentId);
        intent.putExtra("Location", location);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    public static String buildKey(Context context, long timestamp)
    {
        // The key is the hashed device id, a hyphen, then the formatted timestamp.
        return String.format("%s-%s", PredictUtils.getDeviceId(context),PredictUtils.formatTimestamp(timestamp));
    }
}
