package com.google.android.exoplayer.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Stand-in for the ExoPlayer r1 library, which is not served: only the members this app calls.
 */
public final class Util {

  private Util() {}

  /** A user agent naming the application, its version and the Android release. */
  public static String getUserAgent(Context context, String applicationName) {
    String versionName;
    try {
      versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      versionName = "?";
    }
    return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
  }
}
