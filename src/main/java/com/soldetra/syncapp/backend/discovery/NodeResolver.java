package com.soldetra.syncapp.backend.discovery;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.backend.error.APIConnectionFailed;

import java.io.IOException;

/**
 * Finds the address under which the user's volume is reached.
 */
public interface NodeResolver {
    /**
     * The network changed, so the next resolve looks for a better address again.
     */
    void markNetworkChanged();

    /**
     * The current address of the volume, or null when none is known.
     */
    @Nullable
    VolumeAddress resolve() throws IOException, APIConnectionFailed;

    /**
     * Gives up a local address that stopped answering and returns the address to use instead.
     */
    @Nullable
    VolumeAddress downgrade(@NonNull VolumeAddress address) throws IOException, APIConnectionFailed;
}
