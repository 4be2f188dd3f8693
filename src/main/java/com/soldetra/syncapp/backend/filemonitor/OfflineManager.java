package com.soldetra.syncapp.backend.filemonitor;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.backend.restclient.SMAsyncTask;
import com.soldetra.syncapp.backend.restclient.SMRestClient;
import com.soldetra.syncapp.backend.upload.UploadService;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.Log;
import com.squareup.otto.Subscribe;

/**
 * OfflineManager is setup so that Activities/Fragments can register/unregister with the event bus
 * and have handlers for when a UseNetworkEvent occurs.
 */
public abstract class OfflineManager {
    private static final String TAG = Log.getLogTag(OfflineManager.class);

    /**
     * At most one check task exists at a time. The field is only read and written under the class
     * lock in check() and resetStatusTask().
     */
    @Nullable
    private static CheckStatusTask statustask = null;

    public static class UseNetworkEvent {
        public final boolean useNetworkReads;

        public UseNetworkEvent(boolean useNetworkReads) {
            this.useNetworkReads = useNetworkReads;
        }
    }

    @NonNull
    private final _OttoReceiver _ottoReceiver = new _OttoReceiver();
    private final class _OttoReceiver {
        @Subscribe
        public void onUseNetworkEvent(UseNetworkEvent _event) {
            // The event's payload is not used. The handler re-reads the current setting at
            // delivery time.
            Log.i(TAG, "Got usenetworkevent: " + getOffline());
            // onOfflineModeKnown always runs before onOfflineModeChanged for the same event.
            onOfflineModeKnown( getOffline() );
            onOfflineModeChanged( getOffline() );
        }
    }

    public OfflineManager() {
        SyncApplication.bus.register(_ottoReceiver);
    }

    /**
     * Called every time a UseNetworkEvent is received.
     * Override default has no implementation.
     */
    protected void onOfflineModeChanged(boolean offline) {}

    /**
     * Called from apply() with the current offline mode.
     * Override default has no implementation.
     */
    protected void onOfflineModeKnownAndNotChanged(boolean offline) {}

    /**
     * Required method to be implemented.
     * Called whenever the offline mode is known: from apply() and on every UseNetworkEvent.
     */
    protected abstract void onOfflineModeKnown(boolean offline);

    /**
     * Returns the current offline mode setting.
     */
    public static boolean getOffline() {
        return Settings.get().useNetworkReads();
    }

    public static void setOffline(boolean offline) {
        Settings.get().setUseNetworkReads(offline);
        // When the value is false, uploads are started before the event is posted to listeners.
        if(!offline) {
            // no longer offline, start the upload service
            SyncApplication.getContext().startService(new Intent(
                    "com.soldetra.syncapp.START_UPLOADS",
                    null,
                    SyncApplication.getContext(),
                    UploadService.class));
        }
        // posted on the caller thread
        SyncApplication.bus.post(new UseNetworkEvent(offline));
    }

    /**
     * Unregister from the event bus. This manager will no longer receive any notifications.
     */
    public void unregister() {
        SyncApplication.bus.unregister(_ottoReceiver);
    }

    public void apply() {
        onOfflineModeKnown(getOffline());
        onOfflineModeKnownAndNotChanged(getOffline());
    }

    public void applyAndCheck() {
        apply();
        // A check also does nothing while a task is running or when the dev auto-check setting is
        // off.
        if(getOffline()) {
            check();
        }
    }

    private static synchronized void check() {
        if(statustask == null && !Settings.get().getDevOfflineNoAuto()) {
            Log.d(TAG, "begin checking device offlineness");
            statustask = new CheckStatusTask();
            statustask.executeOnExecutor(SMAsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static synchronized void resetStatusTask(CheckStatusTask checker) {
        // Clears the field even on a mismatch, so a later check() can always start a new task.
        if(OfflineManager.statustask != checker) {
            Log.wtf(TAG, "Got multiple status checkers!");
        }
        statustask = null;
    }

    /**
     * Checks if the device has gone back online. If it has, set the "go offline" setting to off.
     */
    private static class CheckStatusTask extends SMAsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackgroundSM(Void... params) throws PublicAPIError {
            Log.d(TAG, "checking device offlineness");
            String authtoken = SMAccountManager.get().getAuthToken();
            return SMRestClient.isDeviceUp(authtoken);
        }

        @Override
        protected void onCancelled() {
            // Every completion path resets the task. Without that, no further checks would ever
            // start.
            resetStatusTask(this);
        }

        @Override
        protected void onFailedExecuteSM() {
            Log.e(TAG, "Error checking device onlineness", error);
            resetStatusTask(this);
        }

        @Override
        protected void onSuccessfulExecuteSM(Boolean result) {
            // Unboxing means a null result would throw here.
            boolean actualresult = result;
            if(actualresult) {
                Log.d(TAG, "device came back online!");
                // This starts the upload service and posts a UseNetworkEvent to every registered
                // manager.
                setOffline(false);
            } else {
                Log.d(TAG, "device is still offline :(");
            }
            resetStatusTask(this);
        }
    }
}
