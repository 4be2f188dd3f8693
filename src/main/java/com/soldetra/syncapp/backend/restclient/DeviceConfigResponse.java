package com.soldetra.syncapp.backend.restclient;

import android.support.annotation.Nullable;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Body of GET and POST /device/config on the node: {"bandwidth": {"ingress_kbps", "egress_kbps",
 * "egress_kbps_set_by"}}.
 */
@JsonObject
public class DeviceConfigResponse {

    @JsonField(name = "bandwidth")
    public BandwidthSettings bandwidth;

    /**
     * A null limit means no limit, and it is written as JSON null so that a save clears it.
     */
    @JsonObject(serializeNullObjects = true)
    public static class BandwidthSettings {
        @JsonField(name = "ingress_kbps")
        private Long ingressKbps;

        @JsonField(name = "egress_kbps")
        private Long egressKbps;

        @JsonField(name = "egress_kbps_set_by")
        private String egressKbpsSetBy;

        @Nullable
        public Long getIngressKbps() {
            return ingressKbps;
        }

        public void setIngressKbps(@Nullable Long ingressKbps) {
            this.ingressKbps = ingressKbps;
        }

        @Nullable
        public Long getEgressKbps() {
            return egressKbps;
        }

        public void setEgressKbps(@Nullable Long egressKbps) {
            this.egressKbps = egressKbps;
        }

        @Nullable
        public String getEgressKbpsSetBy() {
            return egressKbpsSetBy;
        }

        public void setEgressKbpsSetBy(@Nullable String egressKbpsSetBy) {
            this.egressKbpsSetBy = egressKbpsSetBy;
        }
    }
}
