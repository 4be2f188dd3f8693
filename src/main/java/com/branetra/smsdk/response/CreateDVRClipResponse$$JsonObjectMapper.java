/*
 * Converts between JSON objects and CreateDVRClipResponse instances, reading with a Jackson
 * streaming parser and writing with a generator. parse walks the object's keys and passes each
 * value to parseField, which sets success itself and hands the nested clip object to the
 * DVRClipData mapper. serialize writes the same two keys back.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class CreateDVRClipResponse$$JsonObjectMapper extends JsonMapper<CreateDVRClipResponse> {
  /**
   * Looked up once at class load and shared by parseField and serialize for the nested clip
   * object.
   */
  private static final JsonMapper<DVRClipData> COM_BRANETRA_SMSDK_RESPONSE_DVRCLIPDATA__JSONOBJECTMAPPER = LoganSquare.mapperFor(DVRClipData.class);

  public CreateDVRClipResponse parse(JsonParser jsonParser) throws IOException {
    CreateDVRClipResponse instance = new CreateDVRClipResponse();
    // A fresh parser has no current token yet, so it is moved onto the first one.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any non-object value, such as JSON null or an array, is skipped whole and yields null rather
    // than an empty instance.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips an object or array value that parseField did not read, such as the value of an
      // unknown key. After the clip mapper has read up to its END_OBJECT, this call does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(CreateDVRClipResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("clip".equals(fieldName)) {
      instance.clip = COM_BRANETRA_SMSDK_RESPONSE_DVRCLIPDATA__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("success".equals(fieldName)) {
      // A value that is not a boolean usually reads as false, and a missing key leaves the field
      // false.
      instance.success = jsonParser.getValueAsBoolean();
    }
  }

  public void serialize(CreateDVRClipResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // A null clip is left out, but success is always written because a boolean has no absent
    // state.
    if (object.clip != null) {
      jsonGenerator.writeFieldName("clip");
      COM_BRANETRA_SMSDK_RESPONSE_DVRCLIPDATA__JSONOBJECTMAPPER.serialize(object.clip, jsonGenerator, true);
    }
    jsonGenerator.writeBooleanField("success", object.success);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
