package com.soldetra.syncapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.ui.settings.Settings;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.utils.Util;

/**
 * Crash reporting on HockeySDK. The app identifier is the manifest meta-data
 * "net.hockeyapp.android.appIdentifier"; without it crash reporting stays off. Stored crashes are
 * sent without asking while Settings.getUploadCrashes() is "auto"; otherwise
 * activateAndDisplay asks the user.
 */
public final class SMCrashReporter {
    private static final String TAG = Log.getLogTag(SMCrashReporter.class);
    @Nullable private static String appId;
    private static boolean activated;

    private static final CrashManagerListener LISTENER = new CrashManagerListener() {
        @Override
        public boolean shouldAutoUploadCrashes() {
            return "auto".equals(Settings.get().getUploadCrashes());
        }
    };

    private SMCrashReporter() {
    }

    /** Installs the crash handler once per process; later calls do nothing. */
    public static synchronized boolean activate(@NonNull Context context) {
        if (!activated) {
            activated = true;
            try {
                Bundle metaData = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                appId = metaData == null ? null : metaData.getString(Util.APP_IDENTIFIER_KEY);
            } catch (PackageManager.NameNotFoundException e) {
                appId = null;
            }
            if (appId == null) {
                Log.i(TAG, "no crash reporting app identifier configured, crash reporting is off");
            } else {
                CrashManager.initialize(context.getApplicationContext(), appId, LISTENER);
            }
        }
        return appId != null;
    }

    /** Activates, then sends or offers to send the crashes stored since the last run. */
    public static void activateAndDisplay(@NonNull Activity activity) {
        if (activate(activity)) {
            CrashManager.execute(activity, LISTENER);
        }
    }
}
