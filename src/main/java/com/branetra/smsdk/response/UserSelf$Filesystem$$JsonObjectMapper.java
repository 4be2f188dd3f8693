/*
 * Reads and writes the object found under the "filesystem" key, using the same token loop as the
 * UserSelf mapper. parse builds the object, parseField fills in each known key, and serialize
 * writes the two strings only when they are not null, while initialized and volumes are always
 * written.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class UserSelf$Filesystem$$JsonObjectMapper extends JsonMapper<UserSelf.Filesystem> {
  @Override
  public UserSelf.Filesystem parse(JsonParser jsonParser) throws IOException {
    UserSelf.Filesystem instance = new UserSelf.Filesystem();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A JSON null under "filesystem" gives null here, so UserSelf.getFilesystem can return null
    // after a parse.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips any nested value parseField did not read, so the loop stays on field names.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(UserSelf.Filesystem instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("filesystem_id".equals(fieldName)) {
      instance.setFilesystemId(jsonParser.getValueAsString(null));
    } else if ("initialized".equals(fieldName)) {
      // getValueAsBoolean gives false for a value it cannot convert, the same as a missing key.
      instance.setInitialized(jsonParser.getValueAsBoolean());
    } else if ("root_volume_id".equals(fieldName)) {
      instance.setRootVolumeId(jsonParser.getValueAsString(null));
    } else if ("volumes".equals(fieldName)) {
      // A missing key leaves the int at 0, the same as a JSON 0.
      instance.setVolumes(jsonParser.getValueAsInt());
    }
  }

  @Override
  public void serialize(UserSelf.Filesystem object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getFilesystemId() != null) {
      jsonGenerator.writeStringField("filesystem_id", object.getFilesystemId());
    }
    // Always written, so an object whose JSON lacked these keys comes back out with false and 0.
    jsonGenerator.writeBooleanField("initialized", object.isInitialized());
    if (object.getRootVolumeId() != null) {
      jsonGenerator.writeStringField("root_volume_id", object.getRootVolumeId());
    }
    jsonGenerator.writeNumberField("volumes", object.getVolumes());
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
