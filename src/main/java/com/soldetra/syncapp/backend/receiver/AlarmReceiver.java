/*
 * Starts SpaceCheckService whenever this receiver gets a broadcast; the intent's action and extras
 * are not read.
 */
package com.soldetra.syncapp.backend.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldetra.syncapp.service.SpaceCheckService;
import com.soldetra.syncapp.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = Log.getLogTag(AlarmReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, SpaceCheckService.class);
        context.startService(serviceIntent);
    }
}
