/*
 * Reads and writes HardwareList as {"hw_ids": [string, ...]}. parse walks the object, and
 * parseField builds a fresh list from the array's items, replacing any earlier value. serialize
 * writes the list back as a JSON array and omits the field when the list is null.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class HardwareList$$JsonObjectMapper extends JsonMapper<HardwareList> {
  public HardwareList parse(JsonParser jsonParser) throws IOException {
    HardwareList instance = new HardwareList();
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

  public void parseField(HardwareList instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("hw_ids".equals(fieldName)) {
      // Only an array is read; any other value, such as null or a lone string like "abc", sets the
      // list to null.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<String> collection1 = new ArrayList<String>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          // Each scalar item is read as text, and a JSON null item is kept as a null entry, so
          // [null, "a"] gives a two-entry list.
          String item1 = jsonParser.getValueAsString(null);
          collection1.add(item1);
        }
        // An empty array gives an empty list, not null.
        instance.hardwareIds = collection1;
      } else {
        instance.hardwareIds = null;
      }
    }
  }

  public void serialize(HardwareList object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    List<String> hardwareIds = object.hardwareIds;
    if (hardwareIds != null) {
      jsonGenerator.writeFieldName("hw_ids");
      jsonGenerator.writeStartArray();
      for (String element1 : hardwareIds) {
        // Null entries are dropped on write, so a list [null, "a"] is written as ["a"] and reads
        // back with one entry.
        if (element1 != null) {
          jsonGenerator.writeString(element1);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
