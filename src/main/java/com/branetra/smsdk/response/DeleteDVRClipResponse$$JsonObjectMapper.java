/*
 * Reads and writes DeleteDVRClipResponse, which has no fields. parse checks that the body is a
 * JSON object, walks past its fields without keeping any, and returns an empty instance; serialize
 * writes at most an empty object.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class DeleteDVRClipResponse$$JsonObjectMapper extends JsonMapper<DeleteDVRClipResponse> {
  public DeleteDVRClipResponse parse(JsonParser jsonParser) throws IOException {
    DeleteDVRClipResponse instance = new DeleteDVRClipResponse();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      // A body that is not an object, such as JSON null, gives null rather than an empty response.
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // parseField keeps no name, so this skip is what moves past nested values; e.g. {"deleted":
      // {"id": 3}} ends with an empty response.
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(DeleteDVRClipResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
  }

  public void serialize(DeleteDVRClipResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // With writeStartAndEnd false nothing is written at all.
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
