/*
 * Singleton controlling trip recording: the enabled flag and minimum-battery pause threshold
 * persist through SettingsStore, while the paused flag and listener live only in this instance.
 * Disabling recording pauses it, which logs a pause row to the common CSV when trip recording is
 * configured and then stops the background sensors.
 */
package io.predict.testapp.parktag;

import android.content.Context;

import io.predict.BackgroundRecorder;
import io.predict.ConfigChecker;
import io.predict.CsvRecorder;
import io.predict.SettingsStore;

public class TripRecorder {

    public final static String FILE_DIR = CsvRecorder.DATA_DIR;

    private boolean mPaused;
    private TripRecorderInterface mTripRecorderInterface;

    private TripRecorder() {
    }

    private static TripRecorder instance;

    /**
     * Created on the first call; later calls return the same object, so all callers share the
     * paused flag and listener.
     */
    public static TripRecorder getInstance() {
        if (instance == null) instance = new TripRecorder();
        return instance;
    }

    /**
     * Enabling only stores the flag and leaves mPaused and the sensors as they are.
     */
    public void setTripRecordingStatus(Context c, boolean isEnable) {
        SettingsStore.getInstance(c).setTripRecordingEnabled(isEnable);
        if (!isEnable) {
            pauseTripRecorder(c);
        }
    }

    public boolean isTripRecordingEnabled(Context c) {
        return SettingsStore.getInstance(c).isTripRecordingEnabled();
    }

    public TripRecorderInterface getListener() {
        return mTripRecorderInterface;

    }

    public void setListener(TripRecorderInterface listener) {
        mTripRecorderInterface = listener;
    }

    public void setPauseTripRecordingOnMinBattery(Context c, float minBattery) {
        SettingsStore.getInstance(c).setPauseTripRecordingOnMinBattery(minBattery);
    }

    public float getPauseTripRecordingOnMinBattery(Context c) {
        return SettingsStore.getInstance(c).getPauseTripRecordingOnMinBattery();
    }

    public boolean isPaused() {
        return mPaused;
    }

    /**
     * An exception from any step is printed and skips the steps after it, e.g. a failing appendRow
     * leaves mPaused false.
     */
    public void pauseTripRecorder(Context c){
        try {

            if (ConfigChecker.isTripRecording(c)) {
                String row = "trip_recorder,trip_recorder_paused,";
                CsvRecorder.appendRow(CsvRecorder.TYPE_COMMON, row);
            }
            mPaused = true;
            BackgroundRecorder.getInstance().stopSensors(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the flag only; unlike pauseTripRecorder it neither logs nor stops sensors.
     */
    public void setPause(boolean isPause) {
        mPaused = isPause;
    }

}
