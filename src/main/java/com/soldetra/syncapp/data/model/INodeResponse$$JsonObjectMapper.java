/*
 * Converts an inodes answer between JSON and INodeResponse for LoganSquare. parse walks the
 * top-level object and passes each key to parseField, which reads "inodes" element by element
 * through the INode mapper. serialize writes the list out through that same mapper, and other keys
 * are passed over unread.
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

public final class INodeResponse$$JsonObjectMapper extends JsonMapper<INodeResponse> {
  /**
   * Looked up once when the class initialises and reused for every element in both directions.
   */
  private static final JsonMapper<INodeResponse.INode> COM_SOLDETRA_SYNCAPP_DATA_MODEL_INODERESPONSE_INODE__JSONOBJECTMAPPER = LoganSquare.mapperFor(INodeResponse.INode.class);

  public INodeResponse parse(JsonParser jsonParser) throws IOException {
    INodeResponse instance = new INodeResponse();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any value but an object, JSON null included, is skipped whole and gives null rather than an
    // empty response.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Passes over whatever parseField left unread, such as an object under an unknown key, so
      // the next loop step lands on a field name.
      jsonParser.skipChildren();
    }
    return instance;
  }

  /**
   * A non-array "inodes" leaves the list null.
   */
  public void parseField(INodeResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("inodes".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<INodeResponse.INode> collection1 = new ArrayList<INodeResponse.INode>();
        // The INode mapper gives null for a non-object element, and that null is still added, so
        // the list can hold null entries.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          INodeResponse.INode value1;
          value1 = COM_SOLDETRA_SYNCAPP_DATA_MODEL_INODERESPONSE_INODE__JSONOBJECTMAPPER.parse(jsonParser);
          collection1.add(value1);
        }
        instance.inodes = collection1;
      } else {
        instance.inodes = null;
      }
    }
  }

  public void serialize(INodeResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    final List<INodeResponse.INode> lslocalinodes = object.inodes;
    if (lslocalinodes != null) {
      jsonGenerator.writeFieldName("inodes");
      jsonGenerator.writeStartArray();
      for (INodeResponse.INode element1 : lslocalinodes) {
        // Null entries are dropped, so a list parsed as [null, {...}] is written back with one
        // element.
        if (element1 != null) {
          COM_SOLDETRA_SYNCAPP_DATA_MODEL_INODERESPONSE_INODE__JSONOBJECTMAPPER.serialize(element1, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
