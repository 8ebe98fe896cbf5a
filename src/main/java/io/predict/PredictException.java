/*
 * Base exception with an optional Volley NetworkResponse; only the response-taking constructor
 * sets it, and every other constructor leaves it null. It also holds an elapsed time in
 * milliseconds that package code may set, which reads 0 until then.
 */
package io.predict;

import com.android.volley.NetworkResponse;

/**
 * Base class for all Predict exceptions.
 */
public class PredictException extends Exception {
    /**
     * Final, so it is fixed at construction; check it for null before reading status or data.
     */
    public final NetworkResponse response;

    private long elapsedMs;

    public PredictException() {
        this.response = null;
    }

    public PredictException(NetworkResponse response) {
        this.response = response;
    }


    public PredictException(String exceptionMessage) {
        super(exceptionMessage);
        this.response = null;
    }

    public PredictException(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
        this.response = null;
    }

    public PredictException(Throwable cause) {
        super(cause);
        this.response = null;
    }

    /* package */ void setElapsedMs(long elapsedMs) {
        this.elapsedMs = elapsedMs;
    }

    public long getElapsedMs() {
        return elapsedMs;
    }

}
