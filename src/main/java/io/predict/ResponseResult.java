package io.predict;

import com.android.volley.Cache;

/**
 * Encapsulates a response for delivery.
 *
 */
public class ResponseResult<T> {

    /**
     * Callback interface for delivering parsed responses.
     */
    public interface SuccessListener<T> {
        /**
         * Called when a response is received.
         */
        public void onResponse(T response);
    }

    /**
     * Callback interface for delivering error responses.
     */
    public interface ErrorListener {
        /**
         * Called when an error has occurred.
         */
        public void onErrorResponse(PredictException error);
    }

    /**
     * Returns a successful response containing the result.
     */
    public static <T> ResponseResult<T> success(T result, Cache.Entry cacheEntry) {
        // The error stays null, so this counts as success even when the result is null.
        return new ResponseResult<>(result, cacheEntry);
    }

    /**
     * Returns a failed response containing the given error.
     */
    public static <T> ResponseResult<T> failure(PredictException error) {
        return new ResponseResult<>(error);
    }

    /**
     * Parsed response, or null in the case of error.
     */
    public final T value;

    /**
     * Cache metadata for this response, or null in the case of error.
     */
    public final Cache.Entry cacheEntry;

    /**
     * Error of a failed response, or null on success.
     */
    public final PredictException error;

    /**
     * Marks an intermediate response.
     */
    public boolean intermediate = false;

    /**
     * Returns whether this response is considered successful.
     */
    public boolean isSuccess() {
        // Success means there is no error, not that value is non-null.
        return error == null;
    }


    /**
     * Value and cache entry may both be null. Only error decides the outcome.
     */
    private ResponseResult(T value, Cache.Entry cacheEntry) {
        this.value = value;
        this.cacheEntry = cacheEntry;
        this.error = null;
    }

    /**
     * A failure never carries a value or a cache entry.
     */
    private ResponseResult(PredictException error) {
        this.value = null;
        this.cacheEntry = null;
        this.error = error;
    }
}
