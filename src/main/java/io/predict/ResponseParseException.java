/*
 * PredictException subtype built either empty or around the Volley NetworkResponse received.
 */
package io.predict;

import com.android.volley.NetworkResponse;

public class ResponseParseException extends PredictException {

    public ResponseParseException(NetworkResponse response) {
        super(response);
    }

    public ResponseParseException() {
        super();
    }
}
