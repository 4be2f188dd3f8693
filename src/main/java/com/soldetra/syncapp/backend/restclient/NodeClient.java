/*
 * Holds a log tag and an empty nested VolumeStats type; no behaviour is defined here.
 */
package com.soldetra.syncapp.backend.restclient;

import com.soldetra.syncapp.util.Log;

public class NodeClient {
    private final static String TAG = Log.getLogTag(NodeClient.class);

    public static class VolumeStats {
    }
}
