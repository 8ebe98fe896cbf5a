/*
 * ServiceException subtype built empty or with a cause; it never holds a response.
 */
package io.predict;

public class ServiceTimeoutException extends ServiceException {
    public ServiceTimeoutException() {
        super();
    }

    public ServiceTimeoutException(Throwable t) {
        super(t);
    }
}
