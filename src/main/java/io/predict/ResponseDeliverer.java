package io.predict;

import com.android.volley.Request;

/**
 * Interface responsible for delivering responses and errors.
 */
public interface ResponseDeliverer {
    /**
     * Delivers a response for the given request.
     */
    public void deliverResponse(Request<?> request, ResponseResult<?> response);

    /**
     * Delivers a response for the given request. The provided Runnable will be
     * executed after delivery.
     */
    public void deliverResponseThen(Request<?> request, ResponseResult<?> response, Runnable runnable);

    /**
     * Posts an error for the given request.
     */
    public void deliverError(Request<?> request, PredictException error);
}
