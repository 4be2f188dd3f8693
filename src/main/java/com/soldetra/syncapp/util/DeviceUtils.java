/*
 * Static helpers that answer external-storage questions by API level, with fixed fallbacks on
 * older releases.
 */
package com.soldetra.syncapp.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

public class DeviceUtils {

    private DeviceUtils() { }

    public static boolean isExternalStorageRemovable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        // Below Gingerbread the platform check is unavailable, so storage is assumed to be
        // removable.
        return true;
    }

    @Nullable
    public static File getExternalCacheDir(@NonNull Context context) {
        if (hasExternalCacheDir()) {
            return context.getExternalCacheDir();
        }
        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        // Builds <external root>/Android/data/<package>/cache/; for package a.b that is
        // .../Android/data/a.b/cache/. Creating a File object does not create the directory.
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    public static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

}
