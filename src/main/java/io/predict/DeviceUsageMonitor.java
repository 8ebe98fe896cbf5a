/*
 * Tracks device-usage signals over one monitoring window bounded by start and finish, then writes
 * the totals into a UsageStats. start snapshots the traffic counters, reads the initial screen and
 * Wi-Fi state and zeroes every counter. Broadcasts passed to onIntentReceived bump counters and
 * open or close the screen-on and Wi-Fi intervals. finish closes intervals still open at the end
 * time, computes traffic deltas and converts milliseconds to seconds and bytes to megabytes. All
 * state lives in instance fields, so calls must go start, then events, then finish; the monitoring
 * flag makes events outside that window do nothing.
 */
package io.predict;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import io.predict.sdk.detection.receivers.UsagePatternReceiver;

import java.text.SimpleDateFormat;

public class DeviceUsageMonitor {

    /**
     * True only between start and finish; while false, onIntentReceived returns at once and finish
     * returns its early message.
     */
    private boolean monitoring = false;

    public boolean isMonitoring() {
        return monitoring;
    }

    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    private static final String SEPARATOR = " | ";

    /**
     * Window start in milliseconds as passed to start; finish subtracts it from endTime to get
     * analysisTimeSec.
     */
    private long startTime;

    /**
     * Start of the current screen-on interval in milliseconds, set by start and by each
     * USER_PRESENT; it only counts while screenOn is true.
     */
    private long screenTimestamp;
    /**
     * Sum of closed screen-on intervals in milliseconds; finish converts it to whole seconds.
     */
    private long screenOnDuration;
    private boolean screenOn = false;

    /**
     * Start of the current Wi-Fi interval in milliseconds; wifiConnectedDuration holds the sum of
     * closed intervals.
     */
    private long wifiConnectedSince;
    private long wifiConnectedDuration;
    private boolean wifiConnected;

    private long screenOnCount;
    private long screenOffCount;
    private long userPresentCount;

    private long packageAddedCount;
    private long packageRemovedCount;
    private long packageReplacedCount;

    private long powerConnectedCount;
    private long powerDisconnectedCount;

    private long configurationChangedCount;
    private long dockEventCount;

    /**
     * TrafficStats readings taken at start; finish subtracts them from fresh readings so that only
     * bytes moved during the window count.
     */
    private long startTotalRxBytes = 0L;
    private long startTotalTxBytes = 0L;
    private long startMobileRxBytes = 0L;
    private long startMobileTxBytes = 0L;

    /**
     * Covers screen, unlock, configuration, dock, power, shutdown, headset, connectivity, Wi-Fi
     * state, phone state and Bluetooth broadcasts; actions with no branch in onIntentReceived pass
     * through it without changing state.
     */
    public static IntentFilter createDeviceUsageFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(Intent.ACTION_DOCK_EVENT);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        return filter;
    }

    /**
     * Package broadcasts carry a package: data URI, and a filter with a data scheme only matches
     * intents whose data has that scheme, so these actions get their own filter.
     */
    public static IntentFilter createPackageFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        return filter;
    }

    /**
     * Resets every counter and interval, so calling start again begins a fresh window from
     * timestamp.
     */
    public void start(Context context, long timestamp) {
        monitoring = true;
        startTotalRxBytes = TrafficStats.getTotalRxBytes();
        startTotalTxBytes = TrafficStats.getTotalTxBytes();
        startMobileRxBytes = TrafficStats.getMobileRxBytes();
        startMobileTxBytes = TrafficStats.getMobileTxBytes();

        startTime = timestamp;
        screenTimestamp = timestamp;

        screenOnDuration = 0;
        // The screen may already be on, so screenOn is seeded from PowerManager and the interval
        // then runs from timestamp until the next SCREEN_OFF.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm.isScreenOn()) {
            screenOn = true;
        } else {
            screenOn = false;
        }

        wifiConnectedDuration = 0;
        // Wi-Fi may already be connected, so its interval is opened at timestamp instead of
        // waiting for a NETWORK_STATE_CHANGED broadcast.
        if (PredictUtils.isWifiConnected(context)) {
            wifiConnectedSince = timestamp;
            wifiConnected = true;
        } else {
            wifiConnected = false;
        }

        screenOnCount = 0;
        screenOffCount = 0;
        userPresentCount = 0;

        packageAddedCount = 0;
        packageRemovedCount = 0;
        packageReplacedCount = 0;

        powerConnectedCount = 0;
        powerDisconnectedCount = 0;

        configurationChangedCount = 0;
        dockEventCount = 0;
    }

    /**
     * Returns a status string. monitoring is cleared before the null check, so a null usageStats
     * still ends the window but yields an empty string and writes nothing.
     */
    public String finish(Context context, long endTime, UsageStats usageStats) {
        if (!monitoring) {
            return "Finished Called But Device Usage Monitoring was Off";
        }

        monitoring = false;

        if (usageStats == null) {
            return "";
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Closes the open screen-on interval at endTime if it is open and the screen is still on.
        // For example, unlocked at 10 000 ms and finishing at 70 000 ms adds 60 s.
        if (screenOn && pm.isScreenOn()) {
            screenOnDuration += (endTime - screenTimestamp);
            screenTimestamp = endTime;
        }

        // When PredictUtils reports Wi-Fi connected at finish, the time since wifiConnectedSince
        // is added to the total.
        if (PredictUtils.isWifiConnected(context)) {
            wifiConnectedDuration += (endTime - wifiConnectedSince);
            wifiConnectedSince = endTime;
        }

        long totalRxBytes = TrafficStats.getTotalRxBytes() - startTotalRxBytes;
        long totalTxBytes = TrafficStats.getTotalTxBytes() - startTotalTxBytes;
        long totalMobileRxBytes = TrafficStats.getMobileRxBytes() - startMobileRxBytes;
        long totalMobileTxBytes = TrafficStats.getMobileTxBytes() - startMobileTxBytes;

        // Integer division truncates: a window of 119 999 ms gives 119 s, and the two durations
        // below are truncated the same way.
        usageStats.analysisTimeSec = (endTime - startTime) / 1000;
        usageStats.userPresenceTime = screenOnDuration / 1000;
        usageStats.wifiConnectedTime = wifiConnectedDuration / 1000;

        usageStats.screenOnCount = screenOnCount;
        usageStats.screenOffCount = screenOffCount;
        usageStats.userPresenceCount = userPresentCount;

        usageStats.appsInstalledOrUpdated = packageAddedCount;
        usageStats.appsUninstalled = packageRemovedCount;
        usageStats.appsUpdated = packageReplacedCount;

        usageStats.powerConnectCount = powerConnectedCount;
        usageStats.powerDisconnectCount = powerDisconnectedCount;

        usageStats.dockChangesCount = dockEventCount;
        // Decimal megabytes, truncated: 3 500 000 bytes received plus 600 000 sent is 4 100 000
        // bytes, which gives 4.
        usageStats.internetUsageMb = (totalRxBytes + totalTxBytes)/1000000;
        usageStats.mobileInternetUsage = (totalMobileRxBytes+totalMobileTxBytes)/1000000;
        usageStats.configChangesCountOrientation = configurationChangedCount;
        return "Analyzed successfully";
    }

    /**
     * One receiver instance is registered under both filters; the returned instance is the one a
     * caller hands to unregisterReceiver.
     */
    public UsagePatternReceiver registerReceivers(Context context) {
        UsagePatternReceiver receiver = new UsagePatternReceiver();
        context.registerReceiver(receiver, createDeviceUsageFilter());
        context.registerReceiver(receiver, createPackageFilter());
        return receiver;
    }

    /**
     * Empty hook, called after a USER_PRESENT has updated state; a subclass can override it.
     */
    public void onUserPresent(Context context, long timestamp) {}

    /**
     * Dispatches on the action through an if-else chain, so at most one branch runs per intent;
     * timestamp must be in milliseconds on the same clock as start and finish.
     */
    public void onIntentReceived(Context context, Intent intent, long timestamp) {
        if (!monitoring) return;

        TIME_FORMAT.format(timestamp);

        // SCREEN_ON only counts; the screen-on interval opens at USER_PRESENT, so time on the lock
        // screen before unlocking is not added to screenOnDuration.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOnCount++;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // The screenOn check stops a repeated SCREEN_OFF from adding the same interval twice;
            // USER_PRESENT at 5 000 and SCREEN_OFF at 65 000 adds 60 000 ms.
            if (screenOn)
                screenOnDuration += (timestamp - screenTimestamp);
            screenOn = false;
            screenOffCount++;
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // Unlocking opens a new screen-on interval at this timestamp.
            screenTimestamp = timestamp;
            userPresentCount++;
            screenOn = true;
            onUserPresent(context, timestamp);
        } else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
            configurationChangedCount++;
        } else if (intent.getAction().equals(Intent.ACTION_DOCK_EVENT)) {
            dockEventCount++;
        } else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            powerConnectedCount++;
        } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
            powerDisconnectedCount++;
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            packageAddedCount++;
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_FULLY_REMOVED)) {
            packageRemovedCount++;
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            packageReplacedCount++;
        } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            // A connected NETWORK_STATE_CHANGED starts the Wi-Fi interval. A second connect
            // event while connected keeps the running interval.
            if (isNetworkConnected(intent) && !wifiConnected) {
                wifiConnectedSince = timestamp;
                wifiConnected = true;
            }
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Only a Wi-Fi-type network that is not connected closes the interval; connectivity
            // changes on other network types leave Wi-Fi state alone.
            if (isWifiDisconnected(intent)) {
                if (wifiConnected)
                    wifiConnectedDuration += (timestamp - wifiConnectedSince);
                wifiConnected = false;
            }
        }
    }

    /**
     * Reports the connected flag of the NetworkInfo carried in EXTRA_NETWORK_INFO.
     */
    public static boolean isNetworkConnected(Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (info.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * True only when that NetworkInfo is of Wi-Fi type and not connected.
     */
    public static boolean isWifiDisconnected(Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (info.getType() == ConnectivityManager.TYPE_WIFI && !info.isConnected()) {
            return true;
        }
        return false;
    }
}
