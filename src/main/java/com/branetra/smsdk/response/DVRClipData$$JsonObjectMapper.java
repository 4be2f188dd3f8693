/*
 * Maps JSON objects to DVRClipData and back through Jackson's streaming API. parse loops over the
 * keys and lets parseField match each JSON name to its field, ignoring unknown names. serialize
 * always writes the three numeric fields and writes the two string fields only when they are
 * non-null.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class DVRClipData$$JsonObjectMapper extends JsonMapper<DVRClipData> {
  public DVRClipData parse(JsonParser jsonParser) throws IOException {
    DVRClipData instance = new DVRClipData();
    // A fresh parser has no current token yet, so it is moved onto the first one.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object value, such as JSON null, is skipped and returns null. The
    // CreateDVRClipResponse mapper stores that null as its clip.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips nested objects or arrays under keys that parseField leaves unread, so the loop
      // resumes at the next key.
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(DVRClipData instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("camera_id".equals(fieldName)) {
      // A non-numeric value reads as 0 instead of throwing. The same holds for the two long fields
      // below.
      instance.cameraId = jsonParser.getValueAsInt();
    } else if ("unix_date_ns".equals(fieldName)) {
      instance.clipDateUnixNano = jsonParser.getValueAsLong();
    } else if ("duration_ns".equals(fieldName)) {
      instance.clipDurationNano = jsonParser.getValueAsLong();
    } else if ("camera".equals(fieldName)) {
      // getValueAsString(null) gives null for JSON null and for object or array values.
      instance.dvrCameraName = jsonParser.getValueAsString(null);
    } else if ("id".equals(fieldName)) {
      instance.id = jsonParser.getValueAsString(null);
    }
  }

  public void serialize(DVRClipData object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    jsonGenerator.writeNumberField("camera_id", object.cameraId);
    jsonGenerator.writeNumberField("unix_date_ns", object.clipDateUnixNano);
    jsonGenerator.writeNumberField("duration_ns", object.clipDurationNano);
    // A null string is omitted instead of being written as JSON null. Parsing the output again
    // leaves the field null, so a round trip keeps it.
    if (object.dvrCameraName != null) {
      jsonGenerator.writeStringField("camera", object.dvrCameraName);
    }
    if (object.id != null) {
      jsonGenerator.writeStringField("id", object.id);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
