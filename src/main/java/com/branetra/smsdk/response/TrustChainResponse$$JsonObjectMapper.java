/*
 * Maps JSON into TrustChainResponse and back through the class's setters and getters. parse walks
 * the object's keys and lets parseField fill four plain strings and a list of volume ids.
 * serialize writes each string only when it is non-null. It writes the list as a JSON array when
 * the list itself is non-null, leaving out any null elements.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class TrustChainResponse$$JsonObjectMapper extends JsonMapper<TrustChainResponse> {
  public TrustChainResponse parse(JsonParser jsonParser) throws IOException {
    TrustChainResponse instance = new TrustChainResponse();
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
      // Skips nested values under unknown keys. After the volume-id array has been read, the
      // parser sits on END_ARRAY and this call does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(TrustChainResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("ca_cert".equals(fieldName)) {
      instance.setCaCert(jsonParser.getValueAsString(null));
    } else if ("cert".equals(fieldName)) {
      instance.setCert(jsonParser.getValueAsString(null));
    } else if ("filesystem_id".equals(fieldName)) {
      instance.setFilesystemId(jsonParser.getValueAsString(null));
    } else if ("fs_volume_ids".equals(fieldName)) {
      // Only an array becomes a list. JSON null or any other value sets the list to null, so the
      // key being present and null is not the same as an empty array.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<String> collection1 = new ArrayList<String>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          // A JSON null element is added as a null entry, so the list can hold nulls.
          String item1 = jsonParser.getValueAsString(null);
          collection1.add(item1);
        }
        // The list is built on every parse, so a setter call never sees a partly filled list.
        instance.setFsVolumeIds(collection1);
      } else {
        instance.setFsVolumeIds(null);
      }
    } else if ("key".equals(fieldName)) {
      instance.setKey(jsonParser.getValueAsString(null));
    }
  }

  public void serialize(TrustChainResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getCaCert() != null) {
      jsonGenerator.writeStringField("ca_cert", object.getCaCert());
    }
    if (object.getCert() != null) {
      jsonGenerator.writeStringField("cert", object.getCert());
    }
    if (object.getFilesystemId() != null) {
      jsonGenerator.writeStringField("filesystem_id", object.getFilesystemId());
    }
    List<String> fsVolumeIds = object.getFsVolumeIds();
    // A null list leaves the key out, while an empty list is written as [].
    if (fsVolumeIds != null) {
      jsonGenerator.writeFieldName("fs_volume_ids");
      jsonGenerator.writeStartArray();
      for (String element1 : fsVolumeIds) {
        // Null elements are dropped, so ["a", null, "b"] parsed and written again comes out as
        // ["a","b"].
        if (element1 != null) {
          jsonGenerator.writeString(element1);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.getKey() != null) {
      jsonGenerator.writeStringField("key", object.getKey());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
