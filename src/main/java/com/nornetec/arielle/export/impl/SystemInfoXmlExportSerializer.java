/*
 * Writes a list of name/value pairs as one JSON object keyed by name with spaces removed.
 */
package com.nornetec.arielle.export.impl;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemInfoXmlExportSerializer extends JsonSerializer<List<NameValueJson>> {
    @Override
    public void serialize(List<NameValueJson> nameValueJsons, JsonGenerator jsonGenerator,
                          SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        // A HashMap keeps no input order, and names that match after removing spaces collide:
        // "Clock Speed" and "ClockSpeed" keep only the later value.
        Map<String, String> map = new HashMap<>();
        for (NameValueJson entry : nameValueJsons) {
            map.put(sanitize(entry.getName()), entry.getValue());
        }
        jsonGenerator.writeObject(map);
    }

    private String sanitize(String name) {
        // Removes only space characters, so other whitespace and punctuation stay in the key. The
        // name must be non-null.
        return name.replace(" ", "");
    }
}
