package com.soldetra.syncapp.backend.cache;

import android.support.annotation.NonNull;

import com.soldetra.syncapp.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A simple cache that stores images on disk to reduce network load.  Disk space is limited to a
 * constant number of bytes, and any old files will be deleted.
 */
public class ImageCache extends BaseCache {

	private static final String TAG = Log.getLogTag(ImageCache.class);

	// in bytes
	private static final int IMAGE_CACHE_MAX_SIZE = 200 * 1024 * 1024;


	public ImageCache(String uniqueName) {
        // 200 * 1024 * 1024 = 209,715,200 bytes, within int range.
        super(uniqueName, IMAGE_CACHE_MAX_SIZE);
	}


	@Override
	@NonNull
	protected String formatKey(@NonNull String key) {
		return escapeForFilename(key);
	}


	/**
	 * Errors are only logged, so a failed write just leaves the thumbnail uncached.
	 */
	public void putThumbnail(String key, @NonNull final byte[] bytes, int size) {
		// Each thumbnail size is stored under its own key
		String formattedKey = formatUrl(key, size);
		try {
			put(formattedKey, new Writer() {
				@Override
				public void write(@NonNull OutputStream out) throws IOException {
					out.write(bytes);
				}
			});
		} catch (IOException e) {
			Log.e(TAG, "IOException putting thumbnail in cache", e);
		}
	}


	// We take in a view size but support two thumbnails sizes.  Use this to
	// generate the proper metadata url.
    @NonNull
    public static String formatUrl(String key, int size) {
        // Above 400 maps to "_large"; 400 and below to "_small". Example: ("abc", 512) gives
        // "abc_large".
        return size > 400 ? key + "_large" : key + "_small";
    }
}
