/*
 * On any received broadcast, tells the existing node resolver, if there is one, that the network
 * changed, and then asks UploadService to restart uploads. No resolver is created here; when none
 * exists, only a verbose log line is written.
 */
package com.soldetra.syncapp.backend.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.discovery.BasicNodeResolver;
import com.soldetra.syncapp.backend.restclient.ClientManager;
import com.soldetra.syncapp.backend.upload.UploadService;
import com.soldetra.syncapp.util.Log;

public class NetworkStatusReceiver extends BroadcastReceiver {
    private static final String TAG = Log.getLogTag(NetworkStatusReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        BasicNodeResolver resolver = ClientManager.getExistingResolver();
        if(resolver == null) {
            Log.v(TAG, "Got network change event. No existing resolver to notify.");
        } else {
            Log.i(TAG, "Got network change event. Notifying existing BasicNodeResolver");
            resolver.markNetworkChanged();
        }
        // The restart request is sent whether or not a resolver was found, and it uses the
        // application context rather than the receiver's context.
        SyncApplication.getContext().startService(new Intent(
                "com.soldetra.syncapp.RESTART_UPLOADS",
                null,
                SyncApplication.getContext(),
                UploadService.class));
    }
}
