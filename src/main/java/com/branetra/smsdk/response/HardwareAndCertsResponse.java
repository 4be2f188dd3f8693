/*
 * Holds a hardware id and a client certificate string. The JSON mapper reads and writes both only
 * through the accessors.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class HardwareAndCertsResponse {

    @JsonField(name = "pkcs12_b64")
    private String p12ClientCert;

    @JsonField(name = "hw_id")
    String hardwareId;

    public String getP12ClientCert() {
        return p12ClientCert;
    }

    public void setP12ClientCert(String p12ClientCert) {
        this.p12ClientCert = p12ClientCert;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }
}
