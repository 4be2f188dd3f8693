/*
 * Walks the same token loop for VolumeAddress.Address, reading "host", "port" and "protocol" into
 * its public fields and skipping any other key.
 */
package com.soldetra.syncapp.backend.discovery;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class VolumeAddress$Address$$JsonObjectMapper extends JsonMapper<VolumeAddress.Address> {
    @Override
    public VolumeAddress.Address parse(JsonParser jsonParser) throws IOException {
        VolumeAddress.Address instance = new VolumeAddress.Address();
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

    @Override
    public void parseField(VolumeAddress.Address instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("host".equals(fieldName)) {
            // getValueAsString(null) yields null for a JSON null or a nested object or array, so
            // host is then left null.
            instance.host = jsonParser.getValueAsString(null);
        } else if ("port".equals(fieldName)) {
            // Jackson returns 0 for a value it cannot convert. A missing key also leaves the field
            // at 0, so an absent or odd port ends up 0 rather than raising an error.
            instance.port = jsonParser.getValueAsInt();
        } else if ("protocol".equals(fieldName)) {
            instance.protocol = jsonParser.getValueAsString(null);
        }
    }

    @Override
    public void serialize(VolumeAddress.Address object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.host != null) {
            jsonGenerator.writeStringField("host", object.host);
        }
        // Port is a primitive and is always written, 0 included, while host and protocol are left
        // out when null.
        jsonGenerator.writeNumberField("port", object.port);
        if (object.protocol != null) {
            jsonGenerator.writeStringField("protocol", object.protocol);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
