/*
 * Converts UserSelf objects to and from JSON through LoganSquare's JsonMapper contract, using
 * Jackson's streaming parser and generator. parse walks the tokens of one object and hands each
 * key and its value to parseField. parseField matches the JSON key to a setter and passes the
 * nested "filesystem" object to the Filesystem mapper held in a static field. serialize writes the
 * same keys back. It skips null strings and a null filesystem but always writes id,
 * requires_installer and volumes_available.
 */
package com.soldetra.syncapp.data.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class UserSelf$$JsonObjectMapper extends JsonMapper<UserSelf> {
  /**
   * Looked up once through LoganSquare when the class loads, then shared by every parse and
   * serialize call for the nested filesystem object.
   */
  private static final JsonMapper<UserSelf.Filesystem> COM_SOLDETRA_SYNCAPP_DATA_MODEL_USERSELF_FILESYSTEM__JSONOBJECTMAPPER = LoganSquare.mapperFor(UserSelf.Filesystem.class);

  public UserSelf parse(JsonParser jsonParser) throws IOException {
    UserSelf instance = new UserSelf();
    // A fresh parser has no current token, so it is advanced once. When this is called for a
    // nested value, the parser already sits on that value's first token.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any value that is not an object, including JSON null, makes parse return null; skipChildren
    // moves past it if it is an array.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
        instance = null;
    } else {
      // Each pass reads a key, steps onto its value and lets parseField consume it. skipChildren
      // then jumps past any object or array that parseField ignored, such as an unknown key
      // holding nested data, so the next pass starts on a key.
      while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
        String fieldName = jsonParser.getCurrentName();
        jsonParser.nextToken();
        parseField(instance, fieldName, jsonParser);
        jsonParser.skipChildren();
      }
    }
    return instance;
  }

  /**
   * Unknown keys fall through with no effect. getValueAsString(null) leaves the string null for
   * JSON null or non-scalar values. getValueAsInt and getValueAsBoolean give 0 and false for
   * values they cannot convert.
   */
  public void parseField(UserSelf instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("customer_type".equals(fieldName)) {
      instance.setCustomerType(jsonParser.getValueAsString(null));
    } else if ("email".equals(fieldName)) {
      instance.setEmail(jsonParser.getValueAsString(null));
    } else if ("filesystem".equals(fieldName)) {
      instance.setFilesystem(COM_SOLDETRA_SYNCAPP_DATA_MODEL_USERSELF_FILESYSTEM__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("fullname".equals(fieldName)) {
      instance.setFullName(jsonParser.getValueAsString(null));
    } else if ("id".equals(fieldName)) {
      instance.setId(jsonParser.getValueAsInt());
    } else if ("preferredname".equals(fieldName)) {
      instance.setPreferredName(jsonParser.getValueAsString(null));
    } else if ("requires_installer".equals(fieldName)) {
      instance.setRequiresInstaller(jsonParser.getValueAsBoolean());
    } else if ("volumes_available".equals(fieldName)) {
      instance.setVolumesAvailable(jsonParser.getValueAsInt());
    }
  }

  /**
   * Passing writeStartAndEnd as false lets a caller write these fields inside an object it opened
   * itself. The nested filesystem call passes true so that object gets its own braces.
   */
  public void serialize(UserSelf object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getCustomerType() != null) {
      jsonGenerator.writeStringField("customer_type", object.getCustomerType());
    }
    if (object.getEmail() != null) {
      jsonGenerator.writeStringField("email", object.getEmail());
    }
    if (object.getFilesystem() != null) {
      jsonGenerator.writeFieldName("filesystem");
      COM_SOLDETRA_SYNCAPP_DATA_MODEL_USERSELF_FILESYSTEM__JSONOBJECTMAPPER.serialize(object.getFilesystem(), jsonGenerator, true);
    }
    if (object.getFullName() != null) {
      jsonGenerator.writeStringField("fullname", object.getFullName());
    }
    // Primitive fields have no null state, so id is always written, as 0 when it was never set.
    jsonGenerator.writeNumberField("id", object.getId());
    if (object.getPreferredName() != null) {
      jsonGenerator.writeStringField("preferredname", object.getPreferredName());
    }
    jsonGenerator.writeBooleanField("requires_installer", object.isRequiresInstaller());
    jsonGenerator.writeNumberField("volumes_available", object.getVolumesAvailable());
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
