/*
 * Registers one shared receiver at runtime for screen on and off broadcasts and uses them to drive
 * a Sony stamina check. Screen off while not charging schedules a check through AlarmScheduler
 * 5000 ms later. Screen on cancels any pending check and resumes the tracker. PIOComService
 * registers or unregisters it when the server's check_sony_stamina_mode setting changes.
 */
package io.predict.sdk.detection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.predict.AlarmScheduler;
import io.predict.ConfigChecker;
import io.predict.DataLogger;
import io.predict.PredictUtils;

/**
 * A receiver that listens for phone screen on and off activities.
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {

    /**
     * Created lazily and kept for the process, so unregister removes the same object that register
     * added.
     */
    private static ScreenOnOffReceiver instance;

    /**
     * The filter is rebuilt and registerReceiver is called on every invocation, even when the
     * instance already exists.
     */
    public static void register(Context context) {
        if (instance == null) {
            // creating a new instance
            instance = new ScreenOnOffReceiver();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(instance, filter);
    }

    /**
     * When register has never run there is nothing to remove.
     */
    public static void unregister(Context context) {
        if (instance == null) {
            // no instance created yet
            return;
        }

        context.unregisterReceiver(instance);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null)
            return;

        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // screen turned off
            onScreenOff(context);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            // screen turned on
            onScreenOn(context);
        }

    }

    /**
     * The pending stamina check is cancelled first because the screen is on again, then tracking
     * is resumed through the application context.
     */
    private void onScreenOn(Context context) {

        DataLogger.logDebug("android.intent.action.SCREEN_ON");
        AlarmScheduler.cancelStaminaCheck(context);

        ConfigChecker.resumeTracker(context.getApplicationContext());
    }

    private void onScreenOff(Context context) {
        DataLogger.logDebug("android.intent.action.SCREEN_OFF and device is" + (PredictUtils.isCharging(context) ? " " : "Not ") + " Charging");
        if (!PredictUtils.isCharging(context)) {
            // not in charging mode
            // register an alarm for stamina check
            AlarmScheduler.scheduleStaminaCheck(context, 5000);
        }
    }
}
