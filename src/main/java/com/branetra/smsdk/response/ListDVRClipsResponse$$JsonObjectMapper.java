/*
 * Reads and writes ListDVRClipsResponse as {"clips": [clip, ...]} and hands each clip object to
 * the DVRClipData mapper. parse walks the outer object, and parseField builds the clip list when
 * "clips" holds an array. serialize writes the list back through the same clip mapper and omits
 * the field when the list is null.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ListDVRClipsResponse$$JsonObjectMapper extends JsonMapper<ListDVRClipsResponse> {
  /**
   * Looked up once when the class loads and shared by every parse and serialize of a clip.
   */
  private static final JsonMapper<DVRClipData> COM_BRANETRA_SMSDK_RESPONSE_DVRCLIPDATA__JSONOBJECTMAPPER = LoganSquare.mapperFor(DVRClipData.class);

  public ListDVRClipsResponse parse(JsonParser jsonParser) throws IOException {
    ListDVRClipsResponse instance = new ListDVRClipsResponse();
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

  public void parseField(ListDVRClipsResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("clips".equals(fieldName)) {
      // Any non-array value, such as "clips": null, leaves the list null; an empty array gives an
      // empty list.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<DVRClipData> collection1 = new ArrayList<DVRClipData>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          // The parser stands on the item's first token when the clip mapper is called, and its
          // result is added as it is.
          DVRClipData value1 = COM_BRANETRA_SMSDK_RESPONSE_DVRCLIPDATA__JSONOBJECTMAPPER.parse(jsonParser);
          collection1.add(value1);
        }
        instance.clips = collection1;
      } else {
        instance.clips = null;
      }
    }
  }

  public void serialize(ListDVRClipsResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    List<DVRClipData> clips = object.clips;
    if (clips != null) {
      jsonGenerator.writeFieldName("clips");
      jsonGenerator.writeStartArray();
      for (DVRClipData element1 : clips) {
        // Null clips are skipped, so the written array can be shorter than the list.
        if (element1 != null) {
          // true makes the clip mapper wrap each clip in its own braces, as array items need.
          COM_BRANETRA_SMSDK_RESPONSE_DVRCLIPDATA__JSONOBJECTMAPPER.serialize(element1, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
