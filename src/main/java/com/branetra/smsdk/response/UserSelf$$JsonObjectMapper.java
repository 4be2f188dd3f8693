/*
 * Maps a UserSelf to and from JSON through a streaming Jackson parser and generator, following the
 * LoganSquare JsonMapper contract. parse walks one JSON object token by token and hands each value
 * to parseField, which matches the key and calls the matching setter. The nested "filesystem"
 * object goes to a second mapper held in a static field, and both parse and serialize use it.
 * serialize writes the same keys back, leaving out null strings and a null filesystem, but it
 * always writes the id, the installer flag and the volume count.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class UserSelf$$JsonObjectMapper extends JsonMapper<UserSelf> {
  /**
   * Looked up once when the class loads, so parse and serialize do no lookup per call.
   */
  private static final JsonMapper<UserSelf.Filesystem> COM_BRANETRA_SMSDK_RESPONSE_USERSELF_FILESYSTEM__JSONOBJECTMAPPER = LoganSquare.mapperFor(UserSelf.Filesystem.class);
  @Override
  public UserSelf parse(JsonParser jsonParser) throws IOException {
    UserSelf instance = new UserSelf();
    // At the top level the parser may not have moved yet, so a null current token means the first
    // token must be pulled before the object check.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any value that is not an object, such as a JSON null or an array, is skipped whole and gives
    // null rather than an empty UserSelf.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      // Moves from the field name onto its value, because parseField reads the current token as
      // the value.
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Consumes any object or array that parseField left unread, such as one under an unknown
      // key, so the next nextToken lands on a field name; after a scalar it does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(UserSelf instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Unknown keys match no branch and change nothing, and a JSON null reaches the setter as null
    // through the null default.
    if ("customer_type".equals(fieldName)) {
      instance.setCustomerType(jsonParser.getValueAsString(null));
    } else if ("email".equals(fieldName)) {
      instance.setEmail(jsonParser.getValueAsString(null));
    } else if ("filesystem".equals(fieldName)) {
      instance.setFilesystem(COM_BRANETRA_SMSDK_RESPONSE_USERSELF_FILESYSTEM__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("fullname".equals(fieldName)) {
      instance.setFullName(jsonParser.getValueAsString(null));
    } else if ("id".equals(fieldName)) {
      // getValueAsInt gives 0 when the value cannot be turned into an int, so a bad id cannot be
      // told apart from an id of 0.
      instance.setId(jsonParser.getValueAsInt());
    } else if ("preferredname".equals(fieldName)) {
      instance.setPreferredName(jsonParser.getValueAsString(null));
    } else if ("requires_installer".equals(fieldName)) {
      instance.setRequiresInstaller(jsonParser.getValueAsBoolean());
    } else if ("volumes_available".equals(fieldName)) {
      instance.setVolumesAvailable(jsonParser.getValueAsInt());
    }
  }

  @Override
  public void serialize(UserSelf object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // With false the caller has opened the enclosing object itself and only the fields are written
    // here.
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
      // true makes the nested mapper write its own braces after the field name.
      COM_BRANETRA_SMSDK_RESPONSE_USERSELF_FILESYSTEM__JSONOBJECTMAPPER.serialize(object.getFilesystem(), jsonGenerator, true);
    }
    if (object.getFullName() != null) {
      jsonGenerator.writeStringField("fullname", object.getFullName());
    }
    // Primitive fields have no null state, so a UserSelf parsed from JSON that lacked these keys
    // still writes id 0, requires_installer false and volumes_available 0.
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
