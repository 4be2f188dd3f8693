package com.soldetra.syncapp.backend.error;

/**
 * Thrown when an operation is requested that the proxy doesn't support.
 *
 */
public class ProxyRequestNotSupportedException extends RuntimeException {
    /**
     * Unchecked, so call sites need no throws clause for it.
     */
    public ProxyRequestNotSupportedException(String msg) {
        super(msg);
    }
}
