/*
 * Distinct PredictException subtype; each constructor forwards unchanged to the superclass, empty,
 * with a NetworkResponse, or with a cause.
 */
package io.predict;

import com.android.volley.NetworkResponse;

public class AuthException extends PredictException {

    public AuthException() {
        super();
    }

    public AuthException(NetworkResponse response) {
        super(response);
    }

    public AuthException(Throwable t) {
        super(t);
    }
}
