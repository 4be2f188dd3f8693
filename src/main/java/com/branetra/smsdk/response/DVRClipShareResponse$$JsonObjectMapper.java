/*
 * Maps the JSON result of a clip-share request to DVRClipShareResponse and back. parse steps
 * through the object's keys and lets parseField copy the two link strings. serialize writes back
 * only the links that are non-null.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class DVRClipShareResponse$$JsonObjectMapper extends JsonMapper<DVRClipShareResponse> {
  public DVRClipShareResponse parse(JsonParser jsonParser) throws IOException {
    DVRClipShareResponse instance = new DVRClipShareResponse();
    // A fresh parser has no current token yet, so it is moved onto the first one.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Anything other than an object, such as JSON null, is skipped and returns null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips a nested object or array under an unrecognised key.
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(DVRClipShareResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("direct_link".equals(fieldName)) {
      // JSON null, or an object or array value, gives a null string here.
      instance.directLink = jsonParser.getValueAsString(null);
    } else if ("link".equals(fieldName)) {
      instance.link = jsonParser.getValueAsString(null);
    }
  }

  public void serialize(DVRClipShareResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Null links are omitted, so parsing the output again also leaves them null.
    if (object.directLink != null) {
      jsonGenerator.writeStringField("direct_link", object.directLink);
    }
    if (object.link != null) {
      jsonGenerator.writeStringField("link", object.link);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
