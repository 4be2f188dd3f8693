/*
 * Converts ProvisionLogMessage to and from JSON with Jackson streaming calls, mapping each
 * snake_case key to its field. parse walks the object's keys and hands each value to parseField.
 * serialize writes the fields back and omits null ones.
 */
package com.soldetra.syncapp.backend.restclient;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class ProvisionLogMessage$$JsonObjectMapper extends JsonMapper<ProvisionLogMessage> {

  @Override
  public ProvisionLogMessage parse(JsonParser jsonParser) throws IOException {
    ProvisionLogMessage instance = new ProvisionLogMessage();
    // A fresh parser has no current token yet, so one is read to reach the opening brace.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object input, such as an array or a scalar, is skipped whole and yields null instead
    // of a message.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      // Moves from the key onto its value, so parseField sees the value token.
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Consumes any nested object or array that parseField did not read, including values under
      // unknown keys, so the loop resumes at the next key. For scalars it does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(ProvisionLogMessage instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Unknown keys are ignored. String fields use getValueAsString(null), so a JSON null or a
    // token that cannot be converted, such as an object, leaves the field null.
    if ("client_id".equals(fieldName)) {
      instance.clientId = jsonParser.getValueAsString(null);
    } else if ("client_version".equals(fieldName)) {
      instance.clientVersion = jsonParser.getValueAsString(null);
    } else if ("error".equals(fieldName)) {
      instance.error = jsonParser.getValueAsString(null);
    } else if ("event".equals(fieldName)) {
      instance.event = jsonParser.getValueAsString(null);
    } else if ("hardware_id".equals(fieldName)) {
      instance.hardwareId = jsonParser.getValueAsString(null);
    } else if ("os".equals(fieldName)) {
      instance.os = jsonParser.getValueAsString(null);
    } else if ("os_version".equals(fieldName)) {
      instance.osVersion = jsonParser.getValueAsString(null);
    } else if ("provisioning_version".equals(fieldName)) {
      // An explicit JSON null keeps the field null. Any other token goes through getValueAsInt,
      // which returns 0 when it cannot convert: "7" gives 7, but "abc" gives 0.
      instance.provisioningVersion = jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? jsonParser.getValueAsInt() : null;
    } else if ("timestamp".equals(fieldName)) {
      // The field is a primitive long, so a JSON null gives 0 and a missing key leaves the default
      // 0.
      instance.timestampInSeconds = jsonParser.getValueAsLong();
    } else if ("email".equals(fieldName)) {
      instance.userEmail = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public void serialize(ProvisionLogMessage object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // Passing false lets a caller write these fields into an object it has already opened.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.clientId != null) {
      jsonGenerator.writeStringField("client_id", object.clientId);
    }
    if (object.clientVersion != null) {
      jsonGenerator.writeStringField("client_version", object.clientVersion);
    }
    if (object.error != null) {
      jsonGenerator.writeStringField("error", object.error);
    }
    if (object.event != null) {
      jsonGenerator.writeStringField("event", object.event);
    }
    if (object.hardwareId != null) {
      jsonGenerator.writeStringField("hardware_id", object.hardwareId);
    }
    if (object.os != null) {
      jsonGenerator.writeStringField("os", object.os);
    }
    if (object.osVersion != null) {
      jsonGenerator.writeStringField("os_version", object.osVersion);
    }
    if (object.provisioningVersion != null) {
      jsonGenerator.writeNumberField("provisioning_version", object.provisioningVersion);
    }
    // The timestamp is always written because the primitive cannot be null; a message that never
    // set it serializes as 0.
    jsonGenerator.writeNumberField("timestamp", object.timestampInSeconds);
    if (object.userEmail != null) {
      jsonGenerator.writeStringField("email", object.userEmail);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
