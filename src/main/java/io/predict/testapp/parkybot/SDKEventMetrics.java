/*
 * Plain holder for one session's detector search start, detection time and final score.
 */
package io.predict.testapp.parkybot;

public class SDKEventMetrics {

    public long     finalSearchStartTime;
    public long     peekTime;
    public double   finalScore;
}
