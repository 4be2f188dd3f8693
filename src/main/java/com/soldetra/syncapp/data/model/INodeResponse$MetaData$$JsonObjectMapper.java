/*
 * Reads and writes an inode's metadata for LoganSquare: the time, size and type keys are copied,
 * with the three numbers as longs. On output the numbers are always written, and type only when it
 * is set.
 */
package com.soldetra.syncapp.data.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class INodeResponse$MetaData$$JsonObjectMapper extends JsonMapper<INodeResponse.MetaData> {
  public INodeResponse.MetaData parse(JsonParser jsonParser) throws IOException {
    INodeResponse.MetaData instance = new INodeResponse.MetaData();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object value gives null, which leaves INodeInfo.metaData null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips a nested value under an unrecognised key.
      jsonParser.skipChildren();
    }
    return instance;
  }

  /**
   * Missing times and size stay 0. Other keys, such as "mode", are ignored.
   */
  public void parseField(INodeResponse.MetaData instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("ctime".equals(fieldName)) {
      // getValueAsLong also reads a numeric string. A fraction is cut, so 12.9 gives 12, and a
      // value that is not a number, JSON null included, gives 0.
      instance.ctime = jsonParser.getValueAsLong();
    } else if ("mtime".equals(fieldName)) {
      instance.mtime = jsonParser.getValueAsLong();
    } else if ("size".equals(fieldName)) {
      instance.size = jsonParser.getValueAsLong();
    } else if ("type".equals(fieldName)) {
      instance.type = jsonParser.getValueAsString(null);
    }
  }

  public void serialize(INodeResponse.MetaData object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Written even when 0, so an object parsed without ctime gains "ctime":0 when it is written
    // back.
    jsonGenerator.writeNumberField("ctime", object.ctime);
    jsonGenerator.writeNumberField("mtime", object.mtime);
    jsonGenerator.writeNumberField("size", object.size);
    if (object.type != null) {
      jsonGenerator.writeStringField("type", object.type);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
