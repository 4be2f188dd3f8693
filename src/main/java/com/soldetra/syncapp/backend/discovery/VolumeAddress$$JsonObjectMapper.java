/*
 * Reads and writes VolumeAddress as JSON through a Jackson streaming parser and generator, in
 * LoganSquare mapper form. The nested "address" value goes to the Address mapper, which is looked
 * up once into a static field. "id" becomes the volume id, and other keys are skipped. Writing
 * mirrors this and leaves out null fields.
 */
package com.soldetra.syncapp.backend.discovery;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class VolumeAddress$$JsonObjectMapper extends JsonMapper<VolumeAddress> {
    private static final JsonMapper<VolumeAddress.Address> COM_SOLDETRA_SYNCAPP_BACKEND_DISCOVERY_VOLUMEADDRESS_ADDRESS__JSONOBJECTMAPPER = LoganSquare.mapperFor(VolumeAddress.Address.class);

    @Override
    public VolumeAddress parse(JsonParser jsonParser) throws IOException {
        VolumeAddress instance = new VolumeAddress();
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        // Anything but an object, such as a JSON null or an array, is skipped whole and yields
        // null rather than a half-filled instance.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        // Each pass reads a name, moves to its value and stores it. skipChildren then steps over
        // any nested object or array the handler did not consume, so an unknown key with a nested
        // value cannot derail the loop.
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(VolumeAddress instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("address".equals(fieldName)) {
            instance.setAddress(COM_SOLDETRA_SYNCAPP_BACKEND_DISCOVERY_VOLUMEADDRESS_ADDRESS__JSONOBJECTMAPPER.parse(jsonParser));
        } else if ("id".equals(fieldName)) {
            instance.setVolumeId(jsonParser.getValueAsString(null));
        }
    }

    @Override
    public void serialize(VolumeAddress object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        // The flag is false when the caller has already opened the enclosing object.
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.getAddress() != null) {
            jsonGenerator.writeFieldName("address");
            COM_SOLDETRA_SYNCAPP_BACKEND_DISCOVERY_VOLUMEADDRESS_ADDRESS__JSONOBJECTMAPPER.serialize(object.getAddress(), jsonGenerator, true);
        }
        if (object.getVolumeId() != null) {
            jsonGenerator.writeStringField("id", object.getVolumeId());
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
