/*
 * Reads and writes DVRStatus as {"authenticated": bool, "days_available": number, "portion_used":
 * number}. parse steps through the object's fields, and parseField sets the matching one and
 * ignores any other name. serialize always writes all three, since none of them can be null.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class DVRStatus$$JsonObjectMapper extends JsonMapper<DVRStatus> {
  public DVRStatus parse(JsonParser jsonParser) throws IOException {
    DVRStatus instance = new DVRStatus();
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

  public void parseField(DVRStatus instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("authenticated".equals(fieldName)) {
      // A nonzero number or the string "true" also reads as true; null and other values give
      // false.
      instance.authenticated = jsonParser.getValueAsBoolean();
    } else if ("days_available".equals(fieldName)) {
      // A numeric string such as "2.5" is converted; null or a non-numeric value gives 0.0.
      instance.daysAvailable = jsonParser.getValueAsDouble();
    } else if ("portion_used".equals(fieldName)) {
      instance.portionUsed = jsonParser.getValueAsDouble();
    }
  }

  public void serialize(DVRStatus object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    jsonGenerator.writeBooleanField("authenticated", object.authenticated);
    // Missing numbers were read as 0.0, so a status parsed from {} writes back with both numbers
    // as 0.0 and authenticated false.
    jsonGenerator.writeNumberField("days_available", object.daysAvailable);
    jsonGenerator.writeNumberField("portion_used", object.portionUsed);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
