/*
 * Callback that receives the metrics built when a recording session's report fires.
 */
package io.predict.testapp.parkybot;

public interface PBRecorderInterface {
    void logSDKEventMetrics(SDKEventMetrics sdkEventMetrics);
}
