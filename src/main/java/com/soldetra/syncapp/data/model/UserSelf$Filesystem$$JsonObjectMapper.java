/*
 * Converts UserSelf.Filesystem to and from JSON with the same token walk as the UserSelf mapper,
 * which calls into it for the nested "filesystem" value. parse returns null unless the parser is
 * on, or just before, an object. serialize skips null string fields and always writes initialized
 * and volumes.
 */
package com.soldetra.syncapp.data.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class UserSelf$Filesystem$$JsonObjectMapper extends JsonMapper<UserSelf.Filesystem> {
  public UserSelf.Filesystem parse(JsonParser jsonParser) throws IOException {
    UserSelf.Filesystem instance = new UserSelf.Filesystem();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // When the parent passes a JSON null for "filesystem", this branch returns null, so the
    // parent's filesystem stays null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
        instance = null;
    } else {
      // The loop stops on the nested object's END_OBJECT, which leaves the parent's loop ready to
      // read its next key.
      while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
        String fieldName = jsonParser.getCurrentName();
        jsonParser.nextToken();
        parseField(instance, fieldName, jsonParser);
        jsonParser.skipChildren();
      }
    }
    return instance;
  }

  public void parseField(UserSelf.Filesystem instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("filesystem_id".equals(fieldName)) {
      instance.setFilesystemId(jsonParser.getValueAsString(null));
    } else if ("initialized".equals(fieldName)) {
      instance.setInitialized(jsonParser.getValueAsBoolean());
    } else if ("root_volume_id".equals(fieldName)) {
      instance.setRootVolumeId(jsonParser.getValueAsString(null));
    } else if ("volumes".equals(fieldName)) {
      instance.setVolumes(jsonParser.getValueAsInt());
    }
  }

  /**
   * The parent calls this with writeStartAndEnd true, after it has already written the
   * "filesystem" field name.
   */
  public void serialize(UserSelf.Filesystem object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getFilesystemId() != null) {
      jsonGenerator.writeStringField("filesystem_id", object.getFilesystemId());
    }
    // initialized and volumes are primitives, so they are written even when unset, as false and 0.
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
