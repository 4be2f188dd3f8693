/*
 * Reads and writes ClientCertResponse by handing every field to the HardwareAndCertsResponse
 * mapper, so the subclass keeps its parent's JSON shape. parse owns the object's braces and the
 * field loop and passes each field to the parent's parseField. serialize writes the braces itself
 * and asks the parent mapper for the fields only.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class ClientCertResponse$$JsonObjectMapper extends JsonMapper<ClientCertResponse> {
  /**
   * ClientCertResponse adds no fields; hw_id and pkcs12_b64 are read and written by the
   * HardwareAndCertsResponse mapper.
   */
  private static final JsonMapper<HardwareAndCertsResponse> parentObjectMapper = LoganSquare.mapperFor(HardwareAndCertsResponse.class);

  public ClientCertResponse parse(JsonParser jsonParser) throws IOException {
    ClientCertResponse instance = new ClientCertResponse();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      // A body that is not an object, including JSON null, yields null.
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

  public void parseField(ClientCertResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
    // The instance is passed as its parent type, so the parent mapper's field matching decides
    // which names are kept.
    parentObjectMapper.parseField(instance, fieldName, jsonParser);
  }

  public void serialize(ClientCertResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // false stops the parent mapper from opening a second object inside this one; the braces are
    // written once, here.
    parentObjectMapper.serialize(object, jsonGenerator, false);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
