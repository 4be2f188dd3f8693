/*
 * Holds a response body stream together with its entity's declared length, which is -1 when there
 * was no entity.
 */
package com.soldetra.syncapp.backend.restclient;

import android.support.annotation.NonNull;

import java.io.InputStream;

public class StreamAndSize {
    @NonNull
    public final InputStream stream;
    public final long size;

    public StreamAndSize(@NonNull InputStream stream, long size) {
        this.stream = stream;
        this.size = size;
    }
}
