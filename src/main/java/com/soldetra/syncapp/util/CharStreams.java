package com.soldetra.syncapp.util;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public final class CharStreams {
    private CharStreams() {
    }

    /** Reads the stream to its end as UTF-8. The stream is not closed. */
    @NonNull
    public static String inputStreamToString(@NonNull InputStream in) throws IOException {
        return new String(ByteStreams.toByteArray(in), "UTF-8");
    }
}
