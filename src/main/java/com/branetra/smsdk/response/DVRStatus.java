package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class DVRStatus {
    /**
     * False when the status leaves it out.
     */
    @JsonField
    boolean authenticated;

    public boolean isAuthenticated() {
        return authenticated;
    }
}
