/*
 * Sends an input stream of a fixed length as an HTTP entity while reporting progress. writeTo
 * wraps the destination in a CountingOutputStream, which passes the listener and the retry check
 * to every write.
 */
package com.soldetra.syncapp.backend.restclient;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.InputStreamEntity;

public class CountingInputStreamEntity extends InputStreamEntity {
    private final CountingOutputStream.ProgressListener listener;
    private final SMHTTP.RetryCheckCallback retryCheckCallback;

    public CountingInputStreamEntity(final InputStream in, final long length,
                                     CountingOutputStream.ProgressListener listener, SMHTTP.RetryCheckCallback retryCheckCallback) {
        super(in, length);
        this.listener = listener;
        this.retryCheckCallback = retryCheckCallback;
    }

    @Override
    public void writeTo(@NonNull final OutputStream outstream) throws IOException {
        // A new wrapper is made on each writeTo call, so each write of the entity counts from
        // zero.
        super.writeTo(new CountingOutputStream(outstream, listener, retryCheckCallback));
    }

}
