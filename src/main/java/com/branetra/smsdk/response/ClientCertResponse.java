package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * The answer to a DVR client-certificate request: the same {hw_id, pkcs12_b64} JSON as
 * HardwareAndCertsResponse, whose fields and mapper it reuses.
 */
@JsonObject
public class ClientCertResponse extends HardwareAndCertsResponse {
}
