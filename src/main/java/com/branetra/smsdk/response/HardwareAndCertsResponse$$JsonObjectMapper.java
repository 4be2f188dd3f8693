/*
 * Maps JSON with the keys hw_id and pkcs12_b64 to HardwareAndCertsResponse and back. Unlike the
 * public-field mappers, it goes through the class's getters and setters. The certificate string is
 * copied as it stands, and no Base64 decoding happens here.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class HardwareAndCertsResponse$$JsonObjectMapper extends JsonMapper<HardwareAndCertsResponse> {
  public HardwareAndCertsResponse parse(JsonParser jsonParser) throws IOException {
    HardwareAndCertsResponse instance = new HardwareAndCertsResponse();
    // A fresh parser has no current token yet, so it is moved onto the first one.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object value, such as JSON null, is skipped and returns null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips a nested object or array under an unknown key, so the loop stays on key boundaries.
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(HardwareAndCertsResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("hw_id".equals(fieldName)) {
      // A JSON null, object or array value sets null.
      instance.setHardwareId(jsonParser.getValueAsString(null));
    } else if ("pkcs12_b64".equals(fieldName)) {
      instance.setP12ClientCert(jsonParser.getValueAsString(null));
    }
  }

  public void serialize(HardwareAndCertsResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Each string is written only when non-null, so a null never appears in the output.
    if (object.getHardwareId() != null) {
      jsonGenerator.writeStringField("hw_id", object.getHardwareId());
    }
    if (object.getP12ClientCert() != null) {
      jsonGenerator.writeStringField("pkcs12_b64", object.getP12ClientCert());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
