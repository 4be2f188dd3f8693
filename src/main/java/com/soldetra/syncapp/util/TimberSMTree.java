package com.soldetra.syncapp.util;

import timber.log.Timber;

/**
 * Sends Timber's logging (the SDK logs through Timber) to {@link Log}, tagged "sm:" plus the
 * calling class. Timber has already appended any stack trace to the message.
 */
public class TimberSMTree extends Timber.DebugTree {
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        tag = "sm:" + tag;
        switch (priority) {
            case android.util.Log.VERBOSE: Log.v(tag, message); break;
            case android.util.Log.DEBUG: Log.d(tag, message); break;
            case android.util.Log.INFO: Log.i(tag, message); break;
            case android.util.Log.WARN: Log.w(tag, message); break;
            case android.util.Log.ERROR: Log.e(tag, message); break;
            default: Log.wtf(tag, message);
        }
    }
}
