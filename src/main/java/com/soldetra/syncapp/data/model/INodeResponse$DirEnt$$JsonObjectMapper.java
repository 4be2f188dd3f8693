/*
 * Reads and writes one directory entry for LoganSquare. parse steps through the object's keys, and
 * parseField copies the five known ones as strings. serialize writes back only the fields that are
 * not null, so a field that was missing or JSON null in the input is missing again in the output.
 */
package com.soldetra.syncapp.data.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class INodeResponse$DirEnt$$JsonObjectMapper extends JsonMapper<INodeResponse.DirEnt> {
  public INodeResponse.DirEnt parse(JsonParser jsonParser) throws IOException {
    INodeResponse.DirEnt instance = new INodeResponse.DirEnt();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object value yields null, which the INodeInfo mapper still adds to its list.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips a nested value that parseField did not read.
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(INodeResponse.DirEnt instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("content_id".equals(fieldName)) {
      // getValueAsString(null) gives a number's text, e.g. 7 becomes "7", and null for JSON null,
      // an object or an array.
      instance.contentId = jsonParser.getValueAsString(null);
    } else if ("name".equals(fieldName)) {
      instance.name = jsonParser.getValueAsString(null);
    } else if ("object_id".equals(fieldName)) {
      instance.objectId = jsonParser.getValueAsString(null);
    } else if ("type".equals(fieldName)) {
      instance.type = jsonParser.getValueAsString(null);
    } else if ("volume_id".equals(fieldName)) {
      instance.volumeId = jsonParser.getValueAsString(null);
    }
  }

  public void serialize(INodeResponse.DirEnt object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // A null field writes no key at all, not a JSON null.
    if (object.contentId != null) {
      jsonGenerator.writeStringField("content_id", object.contentId);
    }
    if (object.name != null) {
      jsonGenerator.writeStringField("name", object.name);
    }
    if (object.objectId != null) {
      jsonGenerator.writeStringField("object_id", object.objectId);
    }
    if (object.type != null) {
      jsonGenerator.writeStringField("type", object.type);
    }
    if (object.volumeId != null) {
      jsonGenerator.writeStringField("volume_id", object.volumeId);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
