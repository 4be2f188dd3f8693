/*
 * Parses the JSON reply of a node found on the local network into fixed fields describing its
 * volume. The host address is not read from the reply; the caller passes it in separately. Value
 * equality and hashing cover all eight fields, so two identical replies from the same host are
 * equal.
 */
package com.soldetra.syncapp.backend.discovery;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNodeResponse {
    final public String volumeId;
    final public String hwId;
    final public String transport;
    final public int version;
    final public String address;
    final public int port;
    final public boolean unprovisioned;
    final public String status;

    /**
     * The bytes must hold a JSON object with a "volume" object that has an integer "port". If
     * either is missing or the bytes are not JSON, a JSONException is thrown and no object is
     * built. Example: {"volume":{"port":4443}} gives port 4443, transport "https", version 0 and
     * unprovisioned false, with empty strings for volumeId, hwId and status.
     */
    public LocalNodeResponse(@NonNull byte[] raw, String address) throws JSONException {
        this.address = address;
        JSONObject json = new JSONObject(new String(raw));
        JSONObject vol = json.getJSONObject("volume");
        this.volumeId = vol.optString("vol_id");
        this.hwId = vol.optString("hw_id");
        this.transport = vol.optString("transport", "https");
        this.port = vol.getInt("port");
        this.unprovisioned = vol.optBoolean("unprovisioned", false);
        this.status = vol.optString("status");
        this.version = vol.optInt("version", 0);
    }

    @Override
    @NonNull
    public String toString() {
        return "[node with volume " + volumeId + " on host " + address + ":" + port + "]";
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalNodeResponse that = (LocalNodeResponse) o;

        // Primitive fields are compared first, then the strings, where two nulls count as equal.
        if (port != that.port) return false;
        if (unprovisioned != that.unprovisioned) return false;
        if (version != that.version) return false;
        if (volumeId != null ? !volumeId.equals(that.volumeId) : that.volumeId != null)
            return false;
        if (hwId != null ? !hwId.equals(that.hwId) : that.hwId != null) return false;
        if (transport != null ? !transport.equals(that.transport) : that.transport != null)
            return false;
        if (address != null ? !address.equals(that.address) : that.address != null) return false;
        return status != null ? status.equals(that.status) : that.status == null;

    }

    @Override
    public int hashCode() {
        // Combines the same eight fields that equals compares, multiplying by 31 at each step, so
        // equal replies always hash alike.
        int result = volumeId != null ? volumeId.hashCode() : 0;
        result = 31 * result + (hwId != null ? hwId.hashCode() : 0);
        result = 31 * result + (transport != null ? transport.hashCode() : 0);
        result = 31 * result + port;
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + (unprovisioned ? 1 : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + version;
        return result;
    }
}
