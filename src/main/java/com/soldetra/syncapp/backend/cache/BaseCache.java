package com.soldetra.syncapp.backend.cache;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.util.ByteStreams;
import com.soldetra.syncapp.util.DeviceUtils;
import com.soldetra.syncapp.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A simple cache that stores files on disk to reduce network load.  Disk space can be limited
 * to a constant number of bytes, in which case the oldest files will be deleted.
 */
public abstract class BaseCache {
	private static final String TAG = Log.getLogTag(BaseCache.class);
	// The location of the cache.
    private final File cacheDir;
	// The name of the cache, used for its directory name.
    private String uniqueName;

	/**
	 * Consulted at most once per miss. A hit there is copied into this cache before it is
	 * returned.
	 */
	private final BaseCache fallthroughCache;

	// The maximum size of the cache, if useMaxSize is true
    private final int maxSize;
	// Whether to pay attention to maxSize.
    private final boolean useMaxSize;

	// True iff the cache is in "death mode"
    protected boolean dead;


    public BaseCache(String uniqueName) {
        this(uniqueName, null, false, 0);
	}


	public BaseCache(String uniqueName, int maxSize) {
		this(uniqueName, null, true, maxSize);
	}


	public BaseCache(String uniqueName, BaseCache fallthroughCache, int maxSize) {
		this(uniqueName, fallthroughCache, true, maxSize);
	}


    private BaseCache(String uniqueName, BaseCache fallthroughCache, boolean useMaxSize, int maxSize) {
        this.uniqueName = uniqueName;
        // The directory is fixed at construction. Storage is chosen once, and the name gets
        // version suffix 1, e.g. "thumbs.v1".
        cacheDir = getDiskCacheDir(uniqueName, 1);
        this.fallthroughCache = fallthroughCache;
		this.maxSize = maxSize;
        this.useMaxSize = useMaxSize;
        deleteDeprecatedCacheVersions();
    }


	/**
	 * Clears every version below the current one. Version 0 is the bare name with no suffix.
	 * Raising the version means raising this bound and the 1 used in the constructor and clear()
	 * together.
	 */
	private void deleteDeprecatedCacheVersions() {
		for (int x = 0; x < 1; x++) {
			clearWholeCacheByName(uniqueName, x);
		}
	}


    public void clear() {
        clearWholeCacheByName(uniqueName, 1);
    }


	/**
	 * After this, reads return null, forget does nothing and put only validates.
	 */
	public void kill() {
		dead = true;
		clear();
	}


	private static void clearWholeCacheByName(String uniqueName, int cacheVersion) {
		File dir = getDiskCacheDir(uniqueName, cacheVersion);
		if (dir.exists()) {
			// Renaming first frees the original path at once, so a new cache directory can be
			// created while the slow delete runs.
			File tempdir = new File(dir.getParentFile(),  "rm-" + UUID.randomUUID().toString());
			try {
				boolean renameSuccess = dir.renameTo(tempdir);
				if (!renameSuccess) {
					Log.e(TAG, "Could not rename directory to " + tempdir.toString());
					tempdir = dir; // revert to original plan
				}
				// The rm process is started and not waited on.
				Runtime.getRuntime().exec(new String[]{"rm", "-rf", tempdir.getAbsolutePath()});
			} catch (IOException e) {
				Log.e(TAG, "Error deleting directory", e);
			}
		}
	}


    // Creates a unique subdirectory of the designated app cache directory. Tries to use external
    // but if not mounted, falls back on internal storage.
    @NonNull
    private static File getDiskCacheDir(@NonNull String uniqueName, int cacheVersion) {
		SyncApplication context = SyncApplication.getContext();
        // Check if media is mounted or storage is built-in, if so, try and use external cache dir
        // otherwise use internal cache dir
        final String cachePath;

		File extCacheDir = DeviceUtils.getExternalCacheDir(context);
		if (extCacheDir != null && (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !DeviceUtils.isExternalStorageRemovable())) {
			cachePath = extCacheDir.getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}

		String cacheDirName = uniqueName;
		// Example: "thumbs" with version 0 gives "thumbs"; with version 1 it gives "thumbs.v1".
		if (cacheVersion > 0) {
			cacheDirName += ".v" + cacheVersion;
		}
        return new File(cachePath, cacheDirName);
    }


    public String getNamespace() {
        return uniqueName;
    }


    public boolean isDead() {
        return dead;
    }


	/**
	 * Writes to a unique temp file, reads it back through loadAndCheck, then renames it to the
	 * final name. Readers never see a partial or unchecked entry. On IOException the temp file is
	 * removed and the exception rethrown.
	 */
	protected void put(@NonNull String key, @NonNull Writer writer) throws IOException {
		File uniqueFile = null;
		try {
			if (dead) {
				// Do nothing but validate the response.  This code directs all write logic through the write object in case
				// more nuance is added, but does not need to write to disk.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// A dead cache still runs write and loadAndCheck, in memory, so ParsingWriter
				// results still reach callers.
				writer.write(bos);
				 writer.loadAndCheck(new ByteArrayInputStream(bos.toByteArray()));
			} else {
				uniqueFile = getUniqueTempFile(key);
				File expectedFile = getCacheFile(key);
				if (!cacheDir.isDirectory()) {
					cacheDir.mkdirs();
				}
				Log.v(TAG, "Writing cache to " + uniqueFile.getAbsolutePath());
				// Eviction runs before this entry is written, so its bytes are not yet counted.
				checkEvict(uniqueFile, expectedFile);

				BufferedOutputStream ostream = new BufferedOutputStream(new FileOutputStream(uniqueFile));
				try {
					writer.write(ostream);
				} finally {
					ostream.close();
				}

				BufferedInputStream istream = new BufferedInputStream(new FileInputStream(uniqueFile));
				try {
					writer.loadAndCheck(istream);
				} finally {
					istream.close();
				}

				boolean ok = uniqueFile.renameTo(expectedFile);
				if (!ok) {
					throw new IOException("Cache commit rename failed (java doesn't tell us why)");
				}
			}
		} catch (IOException e) {
			if (!deleteFileWorkaround(key, uniqueFile)) {
				Log.e(TAG, "Had exception on cache write and couldn't delete temp", e);
			}
			throw e;
		}
	}


	/**
	 * Counts every file, including other writers' temp files, but never evicts this write's temp
	 * or target file. Oldest lastModified goes first. Example: max 200 MiB with 210 MiB present
	 * deletes oldest files until the total is below 200 MiB or nothing is left to evict.
	 */
	private void checkEvict(File uniqueFile, File expectedFile) {
		if (useMaxSize) {
			String[] filenames = cacheDir.list();
			if (filenames == null) {
				Log.d(TAG, "Null when listing cache dir - may not exist");
			} else {
				int size = 0;
				TreeMap<Long, List<File>> files = new TreeMap<>();
				for (String filename : filenames) {
					File file = new File(cacheDir, filename);
					size += file.length();
					if (!filename.equals(uniqueFile.getName()) &&
						!filename.equals(expectedFile.getName())) {
						long modified = file.lastModified();
						List<File> same = files.get(modified);
						if (same == null) {
							same = new ArrayList<>();
							files.put(modified, same);
						}
						same.add(file);
					}
				}

				// Clear if too big
				while (size >= maxSize && !files.isEmpty()) {
					Map.Entry<Long, List<File>> oldestEntry = files.firstEntry();
					File oldestFile = oldestEntry.getValue().remove(0);
					if (oldestEntry.getValue().isEmpty()) {
						files.remove(oldestEntry.getKey());
					}
					long oldestLength = oldestFile.length();
					// The total shrinks only when the delete succeeds; otherwise the loop moves on
					// to the next oldest file.
					if (deleteFileWorkaround(oldestFile.getName(), oldestFile)) {
						size -= oldestLength;
					}
				}
			}
		}
	}


	@Nullable
	public String getFilePath(@NonNull final String key) {
		File file = getCacheFile(key);
		return (file.exists()) ? file.getPath() : null;
	}


	protected File getCacheFile(@NonNull String key) {
		// Committed entries end in ".cache" and temp files in ".temp", so they never share a name.
		return new File(cacheDir, String.format("%s.cache", formatKey(key)));
	}


	private File getUniqueTempFile(@NonNull String key) {
		String uniqueName = UUID.randomUUID().toString();
		// A random UUID gives concurrent writers of the same key distinct temp files. The last
		// rename wins.
		File file = new File(cacheDir, String.format("%s.%s.temp", formatKey(key), uniqueName));
		return file;
	}


	/**
	 * Formats the given key for filelookup.
	 * @param key The key
	 * @return The key, formatted for filelookup
	 */
	@NonNull
	protected abstract String formatKey(@NonNull String key);


	/**
	 * Gets a stream of the entry with the given key, if it is cached.
	 * @param key The entry to get
	 * @throws IOException
	 */
	protected InputStream getStream(@NonNull String key) throws IOException {
		return getStream(key, false);
	}



	/**
	 * Gets a stream of the entry with the given key, if it is cached.
	 * @param key The entry to get
	 * @throws IOException
	 */
	@Nullable
	private InputStream getStream(@NonNull final String key, boolean fallthroughAlreadyAttempted) throws IOException {
		// Returns null when dead, or on a miss the fallthrough cannot fill. The flag stops a
		// second fallthrough if the copied entry is already gone when reopened.
		InputStream ret = null;
		if (!dead) {
			try {
				ret = new BufferedInputStream(new FileInputStream(getCacheFile(key)));
			} catch (FileNotFoundException e) {
				if (fallthroughCache != null && !fallthroughAlreadyAttempted) {
					// Try the fallthrough cache, once.
					final InputStream in = fallthroughCache.getStream(key);
					if (in != null) {
						// If it's good, put it in this cache and then read that back out.
						try {
							put(key, new Writer() {
								@Override
								void write(@NonNull OutputStream out) throws IOException {
									ByteStreams.copy(in, out);
								}
							});
						} finally {
							in.close();
						}
						ret = getStream(key, true);
					}
				}
			}
		}
		return ret;
	}


	/**
	 * Forgets the entry with the given key.
	 * @param key The key of the entry to forget
	 * @return True if the entry was removed, false if it did not exist
	 */
	public boolean forget(@NonNull String key) {
		boolean ret = false;
		if (!dead) {
        File file = getCacheFile(key);
			ret = deleteFileWorkaround(key, file);
		}
		return ret;
	}


	// Renames the file to a unique temp name before deleting it.
	private boolean deleteFileWorkaround(@NonNull String key, @Nullable File file) {
		// The rename makes the committed name vanish in one step. Returns true only if the final
		// delete succeeded.
		boolean success = false;
		if (file == null) {
			Log.d(TAG, "Failed to delete file because it was actually null");
		} else {
			File waLocation = getUniqueTempFile(key);
			boolean waSuccess = file.renameTo(waLocation);
			if (waSuccess) {
				file = waLocation;
			} else {
				Log.d(TAG, "Failed to rename cache key before deletion (probably didn't exist): " + key);
				// whatever just delete this one
			}
			boolean delete = file.delete();
			if (!delete) {
				Log.d(TAG, "Failed to forget cache key (probably didn't exist): " + key);
			} else {
				success = true;
			}
		}
		return success;
	}


	/**
	 * Converts the given string to a filename-safe string.
	 * @param s
	 *   The string to convert. If the string starts with a period or contains
	 *   any of the following characters:
	 *     "?;:/\+
	 *   then these characters will be encoded with url-like escaping
	 * @return  The string, escaped suitably for a filename
	 */
	protected String escapeForFilename (String s)
	{
		// Example: "a/b?" becomes "a%2fb%3f", and a leading "." becomes "%2e". "%" is escaped too,
		// so escaped output cannot be confused with input. Bytes at or above 0x80 are negative in
		// Java, so b < 32 also catches them.
		StringBuilder ret = new StringBuilder(s.length() + 5);

		byte[] bytes = null;
		try {
			bytes = s.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Impossible state: didn't have utf-8");
		}

		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];

			boolean need_escape =
				(b < 32) || (b >= 127) || b == '/' || "\"?;:/\\+".indexOf (b) != -1 ||
				(b == '.' && i == 0) || (b == '%');

			if (need_escape) {
				ret.append ('%');
				if ((b & 0xff) < 16) ret.append ('0');
				ret.append(Integer.toHexString (b & 0xff));
			} else {
				ret.append ((char) b);
			}
		}

		return ret.toString();
	}


	/**
	 * Writes the content of the file to be cached.  The inputstream is kept open elsewhere.
	 */
	protected abstract class Writer {

		/**
		 * Writes this response.  Must not close the passed outputstream.
		 * @param out
		 * 		The outputstream; must be written to and not closed
		 * @throws IOException
		 * 		If there was an error writing to the stream
		 */
		abstract void write(@NonNull OutputStream out) throws IOException;

		/**
		 * Called after the write method, but before the cache is committed.  The default implementation is a No-op.
		 *
		 * @param in
		 * 		The input stream; must be read from but not closed.
		 * @throws IOException
		 * 		If the data was invalid
		 */
		void loadAndCheck(@NonNull InputStream in) throws IOException {
		}
	}

}
