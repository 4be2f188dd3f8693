package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * The device answers a delete with a JSON object; no field of it is read.
 */
@JsonObject
public class DeleteDVRClipResponse {
}
