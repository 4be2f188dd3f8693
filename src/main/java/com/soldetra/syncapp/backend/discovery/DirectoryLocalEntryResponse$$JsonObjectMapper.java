package com.soldetra.syncapp.backend.discovery;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Maps DirectoryLocalEntryResponse to and from the JSON keys "address" and "port".
 */
public final class DirectoryLocalEntryResponse$$JsonObjectMapper extends JsonMapper<DirectoryLocalEntryResponse> {
    @Override
    public DirectoryLocalEntryResponse parse(JsonParser jsonParser) throws IOException {
        DirectoryLocalEntryResponse instance = new DirectoryLocalEntryResponse();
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
    public void parseField(DirectoryLocalEntryResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("address".equals(fieldName)) {
            instance.address = jsonParser.getValueAsString(null);
        } else if ("port".equals(fieldName)) {
            instance.port = jsonParser.getValueAsInt();
        }
    }

    @Override
    public void serialize(DirectoryLocalEntryResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.address != null) {
            jsonGenerator.writeStringField("address", object.address);
        }
        jsonGenerator.writeNumberField("port", object.port);
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
