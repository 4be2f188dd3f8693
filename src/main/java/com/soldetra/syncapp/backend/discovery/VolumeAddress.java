/*
 * Holds where a volume can be reached: host, port and protocol in a nested Address, an optional
 * volume id, and a flag for addresses found on the local network. Address and id travel through
 * the JSON mapper. The flag has no JSON annotation, so it is neither read nor written.
 * fromNodeResponse turns a discovery reply into a local entry.
 */
package com.soldetra.syncapp.backend.discovery;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class VolumeAddress {

    /**
     * Starts false, including for instances read from JSON; only setLocal and fromNodeResponse
     * change it.
     */
    private boolean isLocal = false;

    @JsonObject
    public static class Address {
        @JsonField
        public String host;

        @JsonField
        public int port;

        @JsonField
        public String protocol;
    }

    /**
     * Leaves address null for the mapper to fill in. getHost, getPort, toString, getUrlBase,
     * equals and hashCode all read through address and need it set first.
     */
    public VolumeAddress(){

    }

    public VolumeAddress(@NonNull String host, int port,
                         @NonNull String protocol, @Nullable String volumeId) {
        address = new Address();
        address.host = host;
        address.port = port;
        address.protocol = protocol;
        this.volumeId = volumeId;
    }

    @NonNull
    public static VolumeAddress fromNodeResponse(@NonNull LocalNodeResponse nodeResponse,
                                                 String volumeId) {
        // The protocol is set to "TCP" whatever transport the reply named. The id comes from the
        // caller, not from the reply's own volumeId.
        VolumeAddress result = new VolumeAddress(nodeResponse.address, nodeResponse.port,
                "TCP", volumeId);
        result.setLocal(true);
        return result;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public boolean getLocal() {
        return isLocal;
    }

    @JsonField
    private Address address;

    @JsonField(name = "id")
    private String volumeId;

    @Nullable
    public String getVolumeId() {
        return volumeId;
    }

    @NonNull
    public String getHost() {
        return address.host;
    }

    public int getPort() {
        return address.port;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public void setVolumeId(String volumeId) {
        this.volumeId = volumeId;
    }

    @Nullable
    @Override
    public String toString() {
        String vid = volumeId;
        // An id longer than 16 characters is cut to its first 16; a null id prints as "null".
        if (vid != null && vid.length() > 16) {
            vid = vid.substring(0, 16);
        }
        return "sm+" + address.protocol + "://" + address.host + ":" + address.port + "/#" + vid;
    }

    @NonNull
    public String getUrlBase() {
        return "https://" + address.host + ":" + address.port;
    }

    @NonNull
    public String getNodeUrl(String relativeUrl) {
        return getUrlBase() + relativeUrl;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (other != null && other instanceof VolumeAddress) {
            VolumeAddress o = (VolumeAddress) other;
            boolean volumesAreEqual = false;

            // The volumes match when both ids are equal or when this side has no id. An id here
            // against a null id there does not match.
            if (o.volumeId != null && o.volumeId.equals(volumeId)) {
                volumesAreEqual = true;
            } else if (volumeId == null) {
                volumesAreEqual = true;
            }

            return o.address.host.equals(address.host) &&
                    o.address.port == address.port &&
                    volumesAreEqual;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Only what equals always compares: a null id here equals any id there.
        int result = address.host.hashCode();
        result = 31 * result + address.port;
        return result;
    }
}
