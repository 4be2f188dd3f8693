package com.soldetra.syncapp.backend.error;

/**
 * Raised when volume discovery failed.
 *
 */
public class DeviceOfflineError extends PublicAPIError {
}
