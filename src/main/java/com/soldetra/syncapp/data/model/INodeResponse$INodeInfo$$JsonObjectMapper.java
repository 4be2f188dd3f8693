/*
 * Reads and writes the "inode" part of a listing for LoganSquare: the metadata object, through the
 * MetaData mapper, and the list of directory entries, each through the DirEnt mapper. parse loops
 * over the keys and leaves anything else unread. serialize writes each part only when it is set.
 */
package com.soldetra.syncapp.data.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class INodeResponse$INodeInfo$$JsonObjectMapper extends JsonMapper<INodeResponse.INodeInfo> {
  /**
   * Both nested mappers are looked up once at class initialisation and reused for every call.
   */
  private static final JsonMapper<INodeResponse.DirEnt> COM_SOLDETRA_SYNCAPP_DATA_MODEL_INODERESPONSE_DIRENT__JSONOBJECTMAPPER = LoganSquare.mapperFor(INodeResponse.DirEnt.class);
  private static final JsonMapper<INodeResponse.MetaData> COM_SOLDETRA_SYNCAPP_DATA_MODEL_INODERESPONSE_METADATA__JSONOBJECTMAPPER = LoganSquare.mapperFor(INodeResponse.MetaData.class);

  public INodeResponse.INodeInfo parse(JsonParser jsonParser) throws IOException {
    INodeResponse.INodeInfo instance = new INodeResponse.INodeInfo();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Anything but an object gives null, so INode.inodeInfo is null for a JSON null value.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips a value that parseField ignored, so an unknown key holding an array does not derail
      // the loop.
      jsonParser.skipChildren();
    }
    return instance;
  }

  /**
   * A file's inode has no "dir_ents", so dirEnts stays null; a non-array value also gives null.
   */
  public void parseField(INodeResponse.INodeInfo instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("dir_ents".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<INodeResponse.DirEnt> collection1 = new ArrayList<INodeResponse.DirEnt>();
        // Each element is parsed from its own START_OBJECT. A JSON null element becomes a null
        // entry that is still added, and an empty array gives an empty list, not null.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          INodeResponse.DirEnt value1;
          value1 = COM_SOLDETRA_SYNCAPP_DATA_MODEL_INODERESPONSE_DIRENT__JSONOBJECTMAPPER.parse(jsonParser);
          collection1.add(value1);
        }
        instance.dirEnts = collection1;
      } else {
        instance.dirEnts = null;
      }
    } else if ("metadata".equals(fieldName)) {
      // metaData stays null when the key is missing or its value is not an object.
      instance.metaData = COM_SOLDETRA_SYNCAPP_DATA_MODEL_INODERESPONSE_METADATA__JSONOBJECTMAPPER.parse(jsonParser);
    }
  }

  public void serialize(INodeResponse.INodeInfo object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    final List<INodeResponse.DirEnt> lslocaldir_ents = object.dirEnts;
    if (lslocaldir_ents != null) {
      jsonGenerator.writeFieldName("dir_ents");
      jsonGenerator.writeStartArray();
      for (INodeResponse.DirEnt element1 : lslocaldir_ents) {
        // Null entries are dropped on output, so [null, {...}] is written back with one entry.
        if (element1 != null) {
          COM_SOLDETRA_SYNCAPP_DATA_MODEL_INODERESPONSE_DIRENT__JSONOBJECTMAPPER.serialize(element1, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.metaData != null) {
      jsonGenerator.writeFieldName("metadata");
      COM_SOLDETRA_SYNCAPP_DATA_MODEL_INODERESPONSE_METADATA__JSONOBJECTMAPPER.serialize(object.metaData, jsonGenerator, true);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
