/*
 * Sends intents through LocalBroadcastManager, so they reach only receivers registered inside this
 * app's process; sendAction first wraps a bare action string in an Intent.
 */
package io.predict;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastHelper {

    private static final String PACKAGE_PREFIX = "mobi.parktag.sdk.";

    public static final String STOP_STMP_ACTION = PACKAGE_PREFIX + "LBA_STOP_STMP";
    public static final String START_STMP_ACTION = PACKAGE_PREFIX + "LBA_START_STMP";
    /**
     * The extra's key is the start action with "_EXTRA_EVENT" appended.
     */
    public static final String START_STMP_EVENT_EXTRA = START_STMP_ACTION + "_EXTRA_EVENT";

    public static void sendAction(Context context, String action) {
        sendIntent(context, new Intent(action));
    }

    public static void sendIntent(Context context, Intent intent) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.sendBroadcast(intent);
    }
}
