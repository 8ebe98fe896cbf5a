package io.predict;

/**
 * Retry policy for a request.
 */
public interface RetryPolicy {

    /**
     * Returns the current timeout.
     */
    public int getCurrentTimeout();

    /**
     * Returns the current retry count.
     */
    public int getCurrentRetryCount();

    /**
     * Prepares for the next attempt after the given error.
     *
     * @param error The error of the last attempt.
     */
    public void retry(PredictException error) throws PredictException;
}
