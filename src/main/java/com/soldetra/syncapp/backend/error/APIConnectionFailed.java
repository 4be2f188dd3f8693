package com.soldetra.syncapp.backend.error;

/**
 * Thrown when a connection to the API could not be made.
 *
 */
public class APIConnectionFailed extends Exception {
    /**
     * Checked, so callers must catch it or declare it.
     */
    public APIConnectionFailed() {
    }

    public APIConnectionFailed(String x) {
        super(x);
    }

    public APIConnectionFailed(Throwable t) {
        super(t);
    }

}
