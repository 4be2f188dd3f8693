/*
 * Reads and writes LocalNodeDiscoveryResponse as {"address": string, "port": int}. parse checks
 * for an object and hands each field to parseField, which keeps only these two names. serialize
 * writes address only when it is set but writes port every time.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class LocalNodeDiscoveryResponse$$JsonObjectMapper extends JsonMapper<LocalNodeDiscoveryResponse> {
  public LocalNodeDiscoveryResponse parse(JsonParser jsonParser) throws IOException {
    LocalNodeDiscoveryResponse instance = new LocalNodeDiscoveryResponse();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(LocalNodeDiscoveryResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("address".equals(fieldName)) {
      // A JSON null leaves address null, which SoldeTraDirectory treats as having no local entry.
      instance.address = jsonParser.getValueAsString(null);
    } else if ("port".equals(fieldName)) {
      // A missing or null port stays 0; a numeric string such as "9000" becomes 9000.
      instance.port = jsonParser.getValueAsInt();
    }
  }

  public void serialize(LocalNodeDiscoveryResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.address != null) {
      jsonGenerator.writeStringField("address", object.address);
    }
    // port is a primitive, so an entry parsed without a port writes "port": 0.
    jsonGenerator.writeNumberField("port", object.port);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
