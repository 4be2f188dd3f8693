package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

@JsonObject
public class ListDVRClipsResponse {
    /**
     * Null when the field is absent or not a JSON array.
     */
    @JsonField
    public List<DVRClipData> clips;
}
