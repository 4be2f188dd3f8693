package com.soldetra.syncapp.backend.error;

/**
 * Thrown when the proxy has not been started.
 *
 */
public class ProxyNotStartedException extends RuntimeException {
    /**
     * Unchecked, and the cause is kept for the stack trace.
     */
    public ProxyNotStartedException(Throwable cause) {
        super(cause);
    }

}
