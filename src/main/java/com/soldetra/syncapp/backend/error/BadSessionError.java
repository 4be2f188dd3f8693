package com.soldetra.syncapp.backend.error;

/**
 * Thrown when the session is invalid (HTTP 401).
 *
 */
public class BadSessionError extends PublicAPIError {
}
