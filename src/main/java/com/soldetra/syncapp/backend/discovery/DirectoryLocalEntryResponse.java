package com.soldetra.syncapp.backend.discovery;

import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.branetra.smsdk.response.LocalNodeDiscoveryResponse;

/**
 * One entry of the directory's /directory/localentry/<volumeId> list: a local address of the node,
 * the same {"address", "port"} JSON as the SDK's LocalNodeDiscoveryResponse, whose fields and
 * mapper it reuses.
 */
@JsonObject
public class DirectoryLocalEntryResponse extends LocalNodeDiscoveryResponse {
}
