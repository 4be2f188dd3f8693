package com.soldetra.syncapp.backend.error;

/**
 * Thrown when a retry has been aborted.
 *
 */
public class RetryAbortError extends PublicAPIError {
}
