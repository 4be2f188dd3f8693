package com.soldetra.syncapp.backend.error;

/**
 * Thrown when no volumes have been provisioned
 *
 */
public class NoVolumesProvisionedError extends PublicAPIError {
}
