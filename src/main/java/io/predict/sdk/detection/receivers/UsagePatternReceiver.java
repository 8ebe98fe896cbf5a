/*
 * Records device-usage broadcasts for trip detection. Each intent first goes to
 * BackgroundRecorder's departure timer with the current time. A phone-state broadcast then only
 * attaches a call-state listener, once; any other intent is written to CSV through CsvRecorder,
 * and only while tracking is active. The listener writes each call-state change to two CSV
 * streams, using the context saved from the most recent broadcast.
 */
package io.predict.sdk.detection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import io.predict.BackgroundRecorder;
import io.predict.ConfigChecker;
import io.predict.CsvRecorder;
import io.predict.PredictUtils;

import java.io.IOException;

public class UsagePatternReceiver extends BroadcastReceiver {

    /**
     * Serves as the marker that the call-state listener has been attached; phoneStateListener is
     * the object actually handed to TelephonyManager.
     */
    private PhoneStateListener callStateListener;
    /**
     * Saved on each broadcast because the call-state callback receives no context and needs one
     * for the tracking check.
     */
    private Context lastContext;
    private Intent lastIntent;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        lastContext = context;
        lastIntent = intent;

        PredictUtils.logPair("UsagePattern", intent.getAction());
        try {
            // Departure-timer errors are caught here on their own so that the phone-state and CSV
            // handling below still runs.
            BackgroundRecorder.getInstance().getDepartureTimer().onIntentReceived(context, intent, System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                // special case, just attach the listener
                if (callStateListener == null) {
                    // not attached

                    callStateListener = new PhoneStateListener();
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

                }
                // Phone-state intents are not logged as CSV events here; the listener records call
                // states instead.
                return;
            }


            if (ConfigChecker.isActivelyTracking(context)) {
                CsvRecorder.logIntentEvent(context, intent);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            String stateName = "";
            // Unknown states leave the name empty, but the raw number is still written to the
            // device-event row below.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    stateName = "Idle";
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    stateName = "Ringing";
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    stateName = "Dialing";
                    break;
                default:
                    break;
            }

            try {
                if (ConfigChecker.isActivelyTracking(lastContext)) {
                    // For a ringing call (state 1) this writes "PhoneCall,Status,Ringing" to the
                    // common stream and "PhoneCall,State:1" to the device-event stream.
                    CsvRecorder.appendRow(CsvRecorder.TYPE_COMMON, "PhoneCall" + "," + "Status" + "," + stateName);
                    CsvRecorder.appendRow(CsvRecorder.TYPE_DEVICE_EVENT, "PhoneCall" + "," + "State" + ":" + state);

                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    };
}
