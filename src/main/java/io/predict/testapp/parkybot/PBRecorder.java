/*
 * Singleton that marks a recording session and reports one set of parking-detector metrics per
 * session. startRecording turns recording on, clears the reported flag and resets the detector.
 * The first later parked event or stopRecording reads the detector's candidate start, detection
 * time and last score, resets the detector, and passes them to the listener, which must be set by
 * then.
 */
package io.predict.testapp.parkybot;

import android.content.Context;

import io.predict.ConfigChecker;
import io.predict.ParkingDetector;

public class PBRecorder {

    private PBRecorderInterface     mRecorderInterface;
    private boolean mIsRecordingEnabled = false;

    private static PBRecorder mInstance;

    private PBRecorder() {}

    public static synchronized PBRecorder getInstance() {

        if (mInstance == null) {
            mInstance = new PBRecorder();
        }
        return mInstance;

    }

    public void resetTracker(Context context) {
        try {
            // Failures here are printed and swallowed, so callers are not told whether the reset
            // happened.
            ConfigChecker.resetTracker(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reco Start/Stop

    public void startRecording() {
        mIsRecordingEnabled = true;
        mIsSdkEventMetricsLogged = false;
        // Clears detector state so scores from before this session are not reported.
        ParkingDetector.getInstance().reset();
    }

    public void stopRecording() {
        // Must run before the flag is cleared, since the report returns early when recording is
        // off.
        onSDKParkedEventOrFinishedRecording();
        mIsRecordingEnabled = false;
    }

    public boolean isSdkEventMetricsLogged() {
        return mIsSdkEventMetricsLogged;
    }
    public void markSdkEventMetricsLogged() {
        mIsSdkEventMetricsLogged = true;
    }


    public boolean isRecordingEnabled() {
        return mIsRecordingEnabled;
    }

    public PBRecorderInterface getListener() {
        return mRecorderInterface;
    }

    public void setListener(final PBRecorderInterface listener) {
        mRecorderInterface = listener;
    }

    public double getSearchPredictionValue() {
        return ParkingDetector.getInstance().getLastScore();
    }

    /**
     * Guards against reporting twice per session; only startRecording sets it back to false.
     */
    private boolean mIsSdkEventMetricsLogged = false;

    public static void onSDKParkedEventOrFinishedRecording() {

        PBRecorder recorder = PBRecorder.getInstance();
        if (!recorder.isRecordingEnabled() || recorder.isSdkEventMetricsLogged()) {
            return;
        }

        recorder.markSdkEventMetricsLogged();

        SDKEventMetrics sdkEventMetrics = new SDKEventMetrics();
        {
            ParkingDetector theEventDetector = ParkingDetector.getInstance();
            sdkEventMetrics.finalSearchStartTime = theEventDetector.getCandidateStart();
            sdkEventMetrics.peekTime = theEventDetector.getDetectedAt();
            sdkEventMetrics.finalScore = theEventDetector.getLastScore();
            theEventDetector.reset();
        }

        recorder.getListener().logSDKEventMetrics(sdkEventMetrics);
    }

}
