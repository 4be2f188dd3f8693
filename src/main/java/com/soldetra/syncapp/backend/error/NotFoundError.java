package com.soldetra.syncapp.backend.error;

/**
 * Thrown when a 404 has been encountered.
 *
 */
public class NotFoundError extends PublicAPIError {
}
