/*
 * Reads and writes DirectoryLocalEntryResponse JSON by handing every field, in both directions, to
 * the mapper LoganSquare holds for LocalNodeDiscoveryResponse, so an entry carries exactly the
 * parent's fields. The parse method walks one object key by key and leaves each value to the
 * parent's parseField.
 */
package com.soldetra.syncapp.backend.discovery;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.branetra.smsdk.response.LocalNodeDiscoveryResponse;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class DirectoryLocalEntryResponse$$JsonObjectMapper extends JsonMapper<DirectoryLocalEntryResponse> {
  private static final JsonMapper<LocalNodeDiscoveryResponse> parentObjectMapper = LoganSquare.mapperFor(LocalNodeDiscoveryResponse.class);

  public DirectoryLocalEntryResponse parse(JsonParser jsonParser) throws IOException {
    DirectoryLocalEntryResponse instance = new DirectoryLocalEntryResponse();
    // A parser that has not been advanced yet has no current token, so it is moved onto the first
    // one before the object check.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Anything but an object, such as JSON null or an array, is skipped whole and yields null
    // rather than an empty instance.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // If a value was an object or array the parent did not consume, it is skipped here so the
      // next nextToken lands on the following key.
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(DirectoryLocalEntryResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
    parentObjectMapper.parseField(instance, fieldName, jsonParser);
  }

  public void serialize(DirectoryLocalEntryResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // False because this method writes the braces itself, once, around the parent's fields.
    parentObjectMapper.serialize(object, jsonGenerator, false);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
