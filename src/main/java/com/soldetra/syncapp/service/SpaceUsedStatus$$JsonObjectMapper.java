/*
 * Reads and writes SpaceUsedStatus as a flat JSON object with the numeric fields used,
 * dvrPortionUsed and dvrDaysAvailable. parse walks the object's tokens and passes each field to
 * parseField, which sets only those three names and ignores any others. serialize writes only the
 * fields that are non-null, so after a round trip a missing field and a JSON null both come back
 * as null.
 */
package com.soldetra.syncapp.service;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class SpaceUsedStatus$$JsonObjectMapper extends JsonMapper<SpaceUsedStatus> {
  @Override
  public SpaceUsedStatus parse(JsonParser jsonParser) throws IOException {
    SpaceUsedStatus instance = null;
    instance = new SpaceUsedStatus();

    // A fresh parser has no current token yet, so it is advanced to the first one.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Non-object input, such as an array or a bare number, is skipped and yields null rather than
    // an empty instance.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      // Moves from the field name to its value before parseField reads it.
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // skipChildren passes over nested objects or arrays in fields parseField ignores; e.g. for
      // {"used":0.5,"extra":[1,2]} used becomes 0.5 and the array is skipped whole.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(SpaceUsedStatus instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("dvrDaysAvailable".equals(fieldName)) {
      // A JSON null maps to a null Double, any other token to its value read as a double.
      instance.dvrDaysAvailable = (jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? Double.valueOf(jsonParser.getValueAsDouble()) : null);
    } else if ("dvrPortionUsed".equals(fieldName)) {
      instance.dvrPortionUsed = (jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? Double.valueOf(jsonParser.getValueAsDouble()) : null);
    } else if ("used".equals(fieldName)) {
      instance.used = (jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? Double.valueOf(jsonParser.getValueAsDouble()) : null);
    }
  }

  @Override
  public void serialize(SpaceUsedStatus object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // When false only the fields are written, letting a caller place them inside an object it
    // opens itself.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getDvrDaysAvailable() != null) {
      jsonGenerator.writeNumberField("dvrDaysAvailable", object.getDvrDaysAvailable().doubleValue());
    }
    if (object.getDvrPortionUsed() != null) {
      jsonGenerator.writeNumberField("dvrPortionUsed", object.getDvrPortionUsed().doubleValue());
    }
    if (object.getUsed() != null) {
      jsonGenerator.writeNumberField("used", object.getUsed().doubleValue());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
