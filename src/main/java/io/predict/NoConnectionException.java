/*
 * PredictException subtype that carries no message, no cause and no network response.
 */
package io.predict;

public class NoConnectionException extends PredictException{
    public NoConnectionException() {
        super();
    }
}
