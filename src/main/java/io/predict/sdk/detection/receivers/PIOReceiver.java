/*
 * Turns system broadcasts into pause, resume and bookkeeping calls that keep the tracker in line
 * with device conditions. onReceive picks one handler per action. Location-provider and
 * airplane-mode changes pause or resume tracking, but only while auto detection is enabled and
 * only when the main service's running state has to change. Power connect and disconnect stamp a
 * charging time in SettingsStore, which PIOComService later reads for battery reports. Boot and
 * replacement of this app's own package resume tracking. A Wi-Fi connection schedules a delayed
 * license check through PIOComService. Any exception from a handler is logged and swallowed inside
 * onReceive.
 */
package io.predict.sdk.detection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;

import io.predict.ConfigChecker;
import io.predict.DataLogger;
import io.predict.PredictUtils;
import io.predict.SettingsStore;
import io.predict.TripTracker;
import io.predict.sdk.detection.services.PIOComService;

public class PIOReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            if (isInitialStickyBroadcast())
                // return if initial (broadcast sent in previous session)
                return;

            if (intent == null)
                return;
            String action = intent.getAction();
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                handleLocationProvidersChanged(context);
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action) || Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                updateLastChargingTime(context);
            } else if ("com.sonymobile.SUPER_STAMINA_SETTING_CHANGED".equals(action)) {
                handleSonyStamina(context);
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                Uri packageUri = intent.getData();
                String packageName = packageUri.getSchemeSpecificPart();
                // Replacement of other packages is ignored; the name is compared without regard to
                // case.
                if (packageName.equalsIgnoreCase(context.getPackageName())) {
                    ConfigChecker.resumeTracker(context);
                }
            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                DataLogger.logDebug("*** ParktagReceiver - Boot Complete ***");
                // The tracker is reset with a reason string before resuming, so tracking after a
                // reboot starts from a reset state.
                TripTracker.getInstance().resetTracker(context, "Boot Complete");
                // resume tracking if enabled

                ConfigChecker.resumeTracker(context);
            } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                DataLogger.logDebug("ParktagReceiver - ACTION_AIRPLANE_MODE_CHANGED");
                handleAirplaneMode(context);
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Only the Wi-Fi network-state action reaches the license check; other network
                // broadcasts fall through untouched.
                scheduleLicenseCheck(context, intent);
            }

        } catch (Exception ex) {
            DataLogger.logException(ex);
            ex.printStackTrace();
        }

    }

    /**
     * The Handler is created on the thread running onReceive and posts the check 5000 ms later.
     * When it runs, Wi-Fi is tested again because the connection may have dropped during the
     * delay. The service is started only while the stored API key is not valid, so once a check
     * marks the key valid, later Wi-Fi connections start no more checks. The inner Intent shadows
     * the parameter of the same name.
     */
    private void scheduleLicenseCheck(final Context context, Intent intent) {

        // Only checks the license after a delay, when connected to wifi and the api key is not yet valid

        final NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        if (info.isConnected())
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (PredictUtils.isWifiConnected(context)) {
                            if (!SettingsStore.getInstance(context).isValidApiKey()) {
                                // do a license check
                                Intent intent = new Intent(context, PIOComService.class);
                                intent.setAction(PIOComService.ACTION_LICENSE_CHECK);
                                context.getApplicationContext().startService(intent);
                            }
                        }
                    }
                }, 5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Acts only with auto detection enabled. Airplane mode off with the service stopped resumes;
     * on with the service running pauses. The other two combinations do nothing, so a repeated
     * broadcast never resumes or pauses twice.
     */
    private void handleAirplaneMode(Context context) throws Exception {
        if (SettingsStore.getInstance(context).isAutoDetectionEnabled()) {
            boolean isTragaRunning = ConfigChecker.isMainServiceRunning(context);
            boolean isAirplaneModeOff = !PredictUtils.isAirplaneModeOn(context);
            if (isAirplaneModeOff) {
                if (!isTragaRunning) {

                    PredictUtils.logMessage("ACTION_AIRPLANE_MODE_CHANGED - Resuming");
                    ConfigChecker.resumeTracker(context);
                }
            } else {
                if (isTragaRunning) {
                    PredictUtils.logMessage("ACTION_AIRPLANE_MODE_CHANGED - Pausing");
                    ConfigChecker.pauseTracker(context);
                }
            }

        }
    }

    /**
     * A change to this setting can only resume tracking, never pause it; nothing happens if the
     * main service is already running.
     */
    private void handleSonyStamina(Context context) {
        DataLogger.logDebug("com.sonymobile.SUPER_STAMINA_SETTING_CHANGED");
        if (!ConfigChecker.isMainServiceRunning(context)) {
            ConfigChecker.resumeTracker(context);
        }
    }

    /**
     * Uses the same decision table as handleAirplaneMode, keyed on whether GPS is enabled. When
     * auto detection is off, both branches only log the state and leave the service alone.
     */
    public void handleLocationProvidersChanged(Context context) throws Exception {

        PredictUtils.logPair("TraggaOnOff", "Location PROVIDERS_CHANGED Reciever Triggered");

        // 1. check if gps is disabled, if so, stop tracking
        if (PredictUtils.isGpsEnabled(context)) {
            if (SettingsStore.getInstance(context).isAutoDetectionEnabled()) {

                PredictUtils.logPair("TraggaOnOff", "GPS On - Algo On");
                if (!ConfigChecker.isMainServiceRunning(context)) {
                    ConfigChecker.resumeTracker(context);
                    PredictUtils.logPair("TraggaOnOff", "Nexora Algo has been started.");
                }
            } else {
                PredictUtils.logPair("TraggaOnOff", "GPS On - Algo Off");
            }
        } else {
            if (SettingsStore.getInstance(context).isAutoDetectionEnabled()) {
                PredictUtils.logPair("TraggaOnOff", "GPS Off - Algo On");

                if (ConfigChecker.isMainServiceRunning(context)) {
                    ConfigChecker.pauseTracker(context);
                    PredictUtils.logPair("TraggaOnOff", "Nexora Algo has been stopped.");
                }
            } else {
                PredictUtils.logPair("TraggaOnOff", "GPS Off - Algo Off");

            }
        }

    }

    /**
     * The store is fetched with the application context and stamped with the current wall-clock
     * time in milliseconds.
     */
    public void updateLastChargingTime(Context context) {
        SettingsStore store = SettingsStore.getInstance(context.getApplicationContext());
        store.setLastChargingTimeStamp(System.currentTimeMillis());
    }
}
