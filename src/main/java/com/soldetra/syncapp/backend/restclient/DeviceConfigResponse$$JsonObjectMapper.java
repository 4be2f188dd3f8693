/*
 * Maps the node's device config body to and from DeviceConfigResponse. Only the "bandwidth" key is
 * read or written, and its nested object goes through the mapper LoganSquare holds for
 * BandwidthSettings; every other key is skipped unread.
 */
package com.soldetra.syncapp.backend.restclient;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class DeviceConfigResponse$$JsonObjectMapper extends JsonMapper<DeviceConfigResponse> {
  private static final JsonMapper<DeviceConfigResponse.BandwidthSettings> COM_SOLDETRA_SYNCAPP_BACKEND_RESTCLIENT_DEVICECONFIGRESPONSE_BANDWIDTHSETTINGS__JSONOBJECTMAPPER = LoganSquare.mapperFor(DeviceConfigResponse.BandwidthSettings.class);

  @Override
  public DeviceConfigResponse parse(JsonParser jsonParser) throws IOException {
    DeviceConfigResponse instance = new DeviceConfigResponse();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object body, such as JSON null, gives null instead of an instance.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips the whole value of an unknown key that is an object or array, keeping the loop on
      // key boundaries.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(DeviceConfigResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("bandwidth".equals(fieldName)) {
      // A JSON null here reaches the nested parse as a non-object and comes back null, so
      // bandwidth stays null.
      instance.bandwidth = COM_SOLDETRA_SYNCAPP_BACKEND_RESTCLIENT_DEVICECONFIGRESPONSE_BANDWIDTHSETTINGS__JSONOBJECTMAPPER.parse(jsonParser);
    }
  }

  @Override
  public void serialize(DeviceConfigResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // A null bandwidth leaves the key out entirely, unlike the nested settings, whose null members
    // are written as null.
    if (object.bandwidth != null) {
      jsonGenerator.writeFieldName("bandwidth");
      // True because the nested object needs its own braces inside this one.
      COM_SOLDETRA_SYNCAPP_BACKEND_RESTCLIENT_DEVICECONFIGRESPONSE_BANDWIDTHSETTINGS__JSONOBJECTMAPPER.serialize(object.bandwidth, jsonGenerator, true);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
