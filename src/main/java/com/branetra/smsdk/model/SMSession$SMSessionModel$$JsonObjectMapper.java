/*
 * Converts SMSession.SMSessionModel to and from JSON for LoganSquare, using Jackson's streaming
 * parser and generator. parse walks the members of one JSON object and hands each value to
 * parseField, which matches the field name and stores the value, delegating the nested
 * volumeAddress to the SMAddress mapper. serialize writes the same six field names, adding the
 * surrounding braces only when asked to.
 */
package com.branetra.smsdk.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class SMSession$SMSessionModel$$JsonObjectMapper extends JsonMapper<SMSession.SMSessionModel> {
  /**
   * One SMAddress mapper, looked up once when the class loads, is shared for parsing and writing
   * volumeAddress.
   */
  private static final JsonMapper<SMAddress> smAddressMapper = LoganSquare.mapperFor(SMAddress.class);

  @Override
  public SMSession.SMSessionModel parse(JsonParser jsonParser) throws IOException {
    SMSession.SMSessionModel smsSessionModel = new SMSession.SMSessionModel();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Anything other than an object start, such as an array or a JSON null, is skipped and yields
    // null instead of a model.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(smsSessionModel, fieldName, jsonParser);
      // If parseField ignored a field whose value is an object or array, this skips its contents
      // so the loop resumes at the next field name; for scalar values it does nothing.
      jsonParser.skipChildren();
    }
    return smsSessionModel;
  }

  @Override
  public void parseField(SMSession.SMSessionModel smsSessionModel, String fieldName, JsonParser jsonParser) throws IOException {
    // Unrecognised names assign nothing, so the model keeps its defaults, for example version
    // stays 1.
    if ("_accountsURL".equals(fieldName)) {
      smsSessionModel._accountsURL = jsonParser.getValueAsString(null);
    } else if ("demoModeEnabled".equals(fieldName)) {
      smsSessionModel.demoModeEnabled = jsonParser.getValueAsBoolean();
    } else if ("sessionToken".equals(fieldName)) {
      smsSessionModel.sessionToken = jsonParser.getValueAsString(null);
    } else if ("version".equals(fieldName)) {
      smsSessionModel.version = jsonParser.getValueAsInt();
    } else if ("volumeAddress".equals(fieldName)) {
      smsSessionModel.volumeAddress = smAddressMapper.parse(jsonParser);
    } else if ("volumeId".equals(fieldName)) {
      smsSessionModel.volumeId = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public void serialize(SMSession.SMSessionModel object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Null strings and a null address are left out rather than written as JSON null, while the
    // boolean and the int are always written.
    if (object._accountsURL != null) {
      jsonGenerator.writeStringField("_accountsURL", object._accountsURL);
    }
    jsonGenerator.writeBooleanField("demoModeEnabled", object.demoModeEnabled);
    if (object.sessionToken != null) {
      jsonGenerator.writeStringField("sessionToken", object.sessionToken);
    }
    jsonGenerator.writeNumberField("version", object.version);
    if (object.volumeAddress != null) {
      jsonGenerator.writeFieldName("volumeAddress");
      // Passing true makes the nested mapper write its own braces around the address object.
      smAddressMapper.serialize(object.volumeAddress, jsonGenerator, true);
    }
    if (object.volumeId != null) {
      jsonGenerator.writeStringField("volumeId", object.volumeId);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
