/*
 * Forwards bytes to a wrapped stream and keeps a running total. After every write it reports that
 * total to a ProgressListener and then runs the retry check, so an abort can stop the transfer
 * mid-stream.
 */
package com.soldetra.syncapp.backend.restclient;

import android.support.annotation.NonNull;

import com.soldetra.syncapp.backend.error.RetryAbortError;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {
    private final ProgressListener listener;
    /**
     * Cumulative bytes written through this stream; the listener receives this total, not the size
     * of each chunk.
     */
    private long transferred;
    private final SMHTTP.RetryCheckCallback retryCheckCallback;

    public CountingOutputStream(@NonNull final OutputStream out,
                                ProgressListener listener, SMHTTP.RetryCheckCallback retryCheckCallback) {
        super(out);
        this.listener = listener;
        this.retryCheckCallback = retryCheckCallback;
    }

    @Override
    public void write(@NonNull byte[] b, int off, int len) throws IOException {
        // The data is written and reported before the check. For example, writes of 4096 and then
        // 1000 bytes report 4096 and then 5096.
        out.write(b, off, len);
        transferred += len;
        listener.transferred(transferred);
        try {
            retryCheckCallback.check();
        } catch (RetryAbortError e) {
            // Rethrowing as IOException lets the abort pass through write's signature and stops
            // the caller's copy loop.
            throw new IOException("Got retry error in counting output stream");
        }
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        ++transferred;
        listener.transferred(transferred);
        try {
            retryCheckCallback.check();
        } catch (RetryAbortError e) {
            throw new IOException("Got retry error in counting output stream");
        }
    }

    public interface ProgressListener {
        void onBeforeRequest(long length);
        void transferred(long num);
    }
}
