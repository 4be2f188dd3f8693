package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

/**
 * The account's playback (DVR) hardware, as {"hw_ids": ["<hardware id>", ...]}.
 */
@JsonObject
public class HardwareList {
    /**
     * Null when the field is absent or not a JSON array.
     */
    @JsonField(name = "hw_ids")
    public List<String> hardwareIds;
}
