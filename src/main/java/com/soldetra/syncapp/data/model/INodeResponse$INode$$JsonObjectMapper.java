/*
 * Reads and writes one listed inode for LoganSquare: three string ids plus the nested "inode"
 * object, which both directions hand to the INodeInfo mapper. Keys other than these four are
 * skipped, and null fields are left out when writing.
 */
package com.soldetra.syncapp.data.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class INodeResponse$INode$$JsonObjectMapper extends JsonMapper<INodeResponse.INode> {
  /**
   * Looked up once at class initialisation and shared by parse and serialize.
   */
  private static final JsonMapper<INodeResponse.INodeInfo> COM_SOLDETRA_SYNCAPP_DATA_MODEL_INODERESPONSE_INODEINFO__JSONOBJECTMAPPER = LoganSquare.mapperFor(INodeResponse.INodeInfo.class);

  public INodeResponse.INode parse(JsonParser jsonParser) throws IOException {
    INodeResponse.INode instance = new INodeResponse.INode();
    // Advances only a parser with no current token; when called from the INodeResponse mapper, the
    // parser already sits on START_OBJECT.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A JSON null element ends here with null.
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

  public void parseField(INodeResponse.INode instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("content_id".equals(fieldName)) {
      instance.contentId = jsonParser.getValueAsString(null);
    } else if ("inode".equals(fieldName)) {
      // The nested parse starts on the START_OBJECT that is already current and stops on its
      // END_OBJECT, so the skipChildren after parseField has nothing left to skip.
      instance.inodeInfo = COM_SOLDETRA_SYNCAPP_DATA_MODEL_INODERESPONSE_INODEINFO__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("object_id".equals(fieldName)) {
      instance.objectId = jsonParser.getValueAsString(null);
    } else if ("volume_id".equals(fieldName)) {
      instance.volumeId = jsonParser.getValueAsString(null);
    }
  }

  public void serialize(INodeResponse.INode object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.contentId != null) {
      jsonGenerator.writeStringField("content_id", object.contentId);
    }
    if (object.inodeInfo != null) {
      jsonGenerator.writeFieldName("inode");
      // true makes the nested mapper open and close its own object right after the "inode" key.
      COM_SOLDETRA_SYNCAPP_DATA_MODEL_INODERESPONSE_INODEINFO__JSONOBJECTMAPPER.serialize(object.inodeInfo, jsonGenerator, true);
    }
    if (object.objectId != null) {
      jsonGenerator.writeStringField("object_id", object.objectId);
    }
    if (object.volumeId != null) {
      jsonGenerator.writeStringField("volume_id", object.volumeId);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
