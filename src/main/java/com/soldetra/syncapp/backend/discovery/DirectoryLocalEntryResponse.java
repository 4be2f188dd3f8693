package com.soldetra.syncapp.backend.discovery;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * One entry of the directory's /directory/localentry/<volumeId> list: a local address of the node.
 */
@JsonObject
public class DirectoryLocalEntryResponse {
    @JsonField
    public String address;

    @JsonField
    public int port;
}
