package com.soldetra.syncapp.backend.discovery;

/**
 * Declares no methods and serves only as a shared type.
 */
public interface NodeResolver {
}
