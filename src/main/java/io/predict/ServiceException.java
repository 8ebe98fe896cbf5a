/*
 * PredictException subtype whose constructors forward unchanged to the superclass: empty, with a
 * cause, or with a NetworkResponse.
 */
package io.predict;

import com.android.volley.NetworkResponse;

public class ServiceException extends PredictException {
    public ServiceException() {
        super();
    }

    public ServiceException(Throwable t) {
        super(t);
    }

    public ServiceException(NetworkResponse response) {
        super(response);
    }
}
