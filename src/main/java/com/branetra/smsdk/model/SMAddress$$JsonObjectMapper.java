/*
 * Reads and writes SMAddress as {"host": <string>, "port": <int>} for LoganSquare. parse walks the
 * object one field at a time and hands each field to parseField, which fills the matching field
 * and ignores other names. serialize writes the fields back, leaving out host when it is null but
 * always writing port.
 */
package com.branetra.smsdk.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class SMAddress$$JsonObjectMapper extends JsonMapper<SMAddress> {
  @Override
  public SMAddress parse(JsonParser jsonParser) throws IOException {
    SMAddress instance = new SMAddress();
    // A parser that has not been advanced yet has no current token, so it first steps onto one.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      // Anything but an object, such as JSON null or an array, is skipped whole and gives null
      // rather than an empty address.
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips whatever nested value an unknown field held, so the loop resumes at the next field
      // name.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(SMAddress instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("host".equals(fieldName)) {
      instance.host = jsonParser.getValueAsString(null);
    } else if ("port".equals(fieldName)) {
      // A numeric string such as "8080" is converted to 8080, while null or a non-number leaves
      // port 0.
      instance.port = jsonParser.getValueAsInt();
    }
  }

  @Override
  public void serialize(SMAddress object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.host != null) {
      jsonGenerator.writeStringField("host", object.host);
    }
    jsonGenerator.writeNumberField("port", object.port);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
