/*
 * Holds the result of a clip-creation call: a success flag and the created clip.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class CreateDVRClipResponse {
    @JsonField
    public boolean success;

    @JsonField
    public DVRClipData clip;
}
