package com.soldetra.syncapp.util;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. None of them closes the streams it is given.
 */
public final class ByteStreams {
    private ByteStreams() {
    }

    @NonNull
    public static byte[] toByteArray(@NonNull InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /** Copies until the end of the input and returns the number of bytes copied. */
    public static long copy(@NonNull InputStream in, @NonNull OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        for (int n; (n = in.read(buf)) != -1; total += n) {
            out.write(buf, 0, n);
        }
        return total;
    }

    /**
     * A view of the next {@code limit} bytes of {@code in}. Closing it leaves {@code in} open, so
     * one stream can be read in consecutive pieces.
     */
    @NonNull
    public static InputStream limit(@NonNull InputStream in, final long limit) {
        return new FilterInputStream(in) {
            private long left = limit;

            @Override
            public int read() throws IOException {
                if (left <= 0) return -1;
                int b = in.read();
                if (b != -1) left--;
                return b;
            }

            @Override
            public int read(@NonNull byte[] b, int off, int len) throws IOException {
                if (left <= 0) return -1;
                int n = in.read(b, off, (int) Math.min(len, left));
                if (n > 0) left -= n;
                return n;
            }

            @Override
            public long skip(long n) throws IOException {
                long skipped = in.skip(Math.min(n, left));
                left -= skipped;
                return skipped;
            }

            @Override
            public int available() throws IOException {
                return (int) Math.min(in.available(), left);
            }

            @Override
            public boolean markSupported() {
                return false;
            }

            @Override
            public void close() {
            }
        };
    }
}
