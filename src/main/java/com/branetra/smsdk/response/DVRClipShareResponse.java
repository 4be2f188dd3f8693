/*
 * Holds the two link strings returned when a DVR clip is shared.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class DVRClipShareResponse {
    @JsonField
    public String link;
    @JsonField(name = "direct_link")
    public String directLink;
}
