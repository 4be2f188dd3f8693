package com.soldetra.syncapp.backend.error;

/**
 * Raised when the manifest still needs to be downloaded.
 *
 */
public class ManifestNotLoadedError extends PublicAPIError {
}
