/*
 * Declares one no-argument callback that signals completed work.
 */
package io.predict.sdk.detection.services;

public interface ServiceCallback {
    public void onComplete();

}
