/*
 * Carries certificate material and filesystem identifiers.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

@JsonObject
public class TrustChainResponse {

    @JsonField(name="fs_volume_ids")
    private List<String> fsVolumeIds;

    @JsonField (name = "filesystem_id")
    private String filesystemId;

    @JsonField (name = "ca_cert")
    private String caCert;

    @JsonField (name = "cert")
    private String cert;

    @JsonField (name = "key")
    private String key;

    public List<String> getFsVolumeIds() {
        return fsVolumeIds;
    }

    public void setFsVolumeIds(List<String> fsVolumeIds) {
        this.fsVolumeIds = fsVolumeIds;
    }

    public String getFilesystemId() {
        return filesystemId;
    }

    public void setFilesystemId(String filesystemId) {
        this.filesystemId = filesystemId;
    }

    public String getCaCert() {
        return caCert;
    }

    public void setCaCert(String caCert) {
        this.caCert = caCert;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        // Lists four of the five fields; key is not included in this text.
        return "TrustChainResponse{" +
                "fsVolumeIds=" + fsVolumeIds +
                ", filesystemId='" + filesystemId + '\'' +
                ", caCert='" + caCert + '\'' +
                ", cert='" + cert + '\'' +
                '}';
    }
}
