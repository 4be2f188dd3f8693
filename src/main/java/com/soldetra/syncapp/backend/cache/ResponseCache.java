package com.soldetra.syncapp.backend.cache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.util.ByteStreams;
import com.soldetra.syncapp.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Holds information about the latest synced server response.
 * @param <T> The parsed response type
 */
public abstract class ResponseCache<T> extends BaseCache {

    private static final String TAG = Log.getLogTag(ResponseCache.class);

    public ResponseCache(String uniqueName) {
        super(uniqueName);
    }


    public ResponseCache(String uniqueName, int maxSize) {
        super(uniqueName, maxSize);
    }


    public ResponseCache(String uniqueName, BaseCache fallthrough, int maxSize) {
        super(uniqueName, fallthrough, maxSize);
    }


    // Makes an IO-safe key
    @NonNull
    protected String formatKey(@NonNull String url) {
        return escapeForFilename(url);
    }


    /**
     * Gets the response with the given key, if it is cached.
     *
     * @param key
     *         The key
     * @return The response, or null if the cache wasn't present
     */
    @Nullable
    public T get(String key) {
        // Null on a miss, on a null parse, or on a read or parse error.
        T ret = null;
        try {
            InputStream is = getStream(key);
            if (is != null) {
                try {
                    ret = parseStream(is);
                } finally {
                    is.close();
                }
            }
        } catch (IOException e) {
            // If a response failed to parse, drop it so the info gets reloaded
            Log.e(TAG, "Error loading file for key, attempting to delete: '" + key + "'", e);
            // Deletes the file directly rather than through forget, so a bad entry is removed even
            // when a subclass overrides forget to keep files.
            if (!getCacheFile(key).delete()) {
                Log.e(TAG, "Delete also failed");
            }
        }
        return ret;
    }

    /**
     * Copies the stream into the cache without closing it. The result comes from parsing the
     * written bytes, and a null parse aborts the commit with IOException.
     */
    @Nullable
    public T update(String key, final InputStream stream) throws IOException {
        ParsingWriter w = new ParsingWriter() {
            @Override
            public void write(@NonNull OutputStream os) throws IOException {
                ByteStreams.copy(stream, os);
            }
        };

        put(key, w);
        // Filled by loadAndCheck during put.
        return w.result;
    }

    /**
     * Parses the given stream into this response.
     *
     * @param is
     *         The stream to parse. Will not be closed.
     */
    public abstract T parseStream(InputStream is) throws IOException;


    /**
     * Writer that parses the written content back and keeps the parsed result.
     */
    private abstract class ParsingWriter extends Writer {
        @Nullable
        public T result = null;

        @Override
        void loadAndCheck(@NonNull InputStream in) throws IOException {
            // Parsing the saved bytes both validates the entry and produces the returned result.
            this.result = parseStream(in);
            if (result == null) {
                throw new IOException("Got null parse from saved inputstream");
            }
        }
    }
}
