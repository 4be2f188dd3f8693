package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * One local directory entry of a device, {"address": "<ip>", "port": <int>}.
 */
@JsonObject
public class LocalNodeDiscoveryResponse {
    @JsonField
    public String address;
    @JsonField
    public int port;

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }
}
