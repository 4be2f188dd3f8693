/*
 * Maps the bandwidth object's three keys to BandwidthSettings and back, keeping a missing or null
 * limit distinct from a limit of zero in both directions. Keys other than the three are skipped
 * when reading, and all three are always written.
 */
package com.soldetra.syncapp.backend.restclient;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class DeviceConfigResponse$BandwidthSettings$$JsonObjectMapper extends JsonMapper<DeviceConfigResponse.BandwidthSettings> {

  @Override
  public DeviceConfigResponse.BandwidthSettings parse(JsonParser jsonParser) throws IOException {
    DeviceConfigResponse.BandwidthSettings instance = new DeviceConfigResponse.BandwidthSettings();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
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

  /**
   * A JSON null or missing limit stays null (no limit).
   */
  @Override
  public void parseField(DeviceConfigResponse.BandwidthSettings instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("egress_kbps".equals(fieldName)) {
      // getValueAsLong on a JSON null would give 0, which would read as a real limit. So the token
      // is checked first: {"egress_kbps": null} sets null and {"egress_kbps": 512} sets 512.
      instance.setEgressKbps(jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? jsonParser.getValueAsLong() : null);
    } else if ("egress_kbps_set_by".equals(fieldName)) {
      // The null default makes a JSON null come back as null rather than as a string.
      instance.setEgressKbpsSetBy(jsonParser.getValueAsString(null));
    } else if ("ingress_kbps".equals(fieldName)) {
      instance.setIngressKbps(jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? jsonParser.getValueAsLong() : null);
    }
  }

  /**
   * serializeNullObjects: null members are written as JSON null, not left out.
   */
  @Override
  public void serialize(DeviceConfigResponse.BandwidthSettings object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Each key is written on every save. Settings with only an ingress limit of 1000 become
    // {"egress_kbps":null,"egress_kbps_set_by":null,"ingress_kbps":1000}, so the two egress values
    // are cleared rather than kept.
    if (object.getEgressKbps() != null) {
      jsonGenerator.writeNumberField("egress_kbps", object.getEgressKbps());
    } else {
      jsonGenerator.writeNullField("egress_kbps");
    }
    if (object.getEgressKbpsSetBy() != null) {
      jsonGenerator.writeStringField("egress_kbps_set_by", object.getEgressKbpsSetBy());
    } else {
      jsonGenerator.writeNullField("egress_kbps_set_by");
    }
    if (object.getIngressKbps() != null) {
      jsonGenerator.writeNumberField("ingress_kbps", object.getIngressKbps());
    } else {
      jsonGenerator.writeNullField("ingress_kbps");
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
