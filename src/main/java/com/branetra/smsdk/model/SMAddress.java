/*
 * Holds a host and port pair with value equality. It is built with create or filled by LoganSquare
 * through the package-private fields, and read through the getters.
 */
package com.branetra.smsdk.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * A device's host and port, as the directory gives it and as SMSession stores it.
 */
@JsonObject
public class SMAddress {
    @JsonField
    String host;
    @JsonField
    int port;

    public static SMAddress create(String host, int port) {
        SMAddress address = new SMAddress();
        address.host = host;
        address.port = port;
        return address;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SMAddress)) return false;
        SMAddress that = (SMAddress) o;
        // Hosts compare null-safely, so two addresses with a null host and the same port are
        // equal.
        return port == that.port && (host != null ? host.equals(that.host) : that.host == null);
    }

    @Override
    public int hashCode() {
        // For a null host the hash is the port alone, e.g. null:80 hashes to 80.
        return 31 * (host != null ? host.hashCode() : 0) + port;
    }

    @Override
    public String toString() {
        // A null host prints as "null", e.g. "null:0" for an address with neither value set.
        return host + ":" + port;
    }
}
