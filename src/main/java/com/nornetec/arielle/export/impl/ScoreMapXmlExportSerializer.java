/*
 * Writes a score map for a single pass as a flat object of export name to value, and rejects maps
 * that span passes. exportAsMaps splits each model into single-pass copies before flattening so
 * that it never hits this. An empty map gives {}.
 */
package com.nornetec.arielle.export.impl;

import com.google.common.collect.Lists;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.nornetec.arielle.model.PassResultTypeKey;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScoreMapXmlExportSerializer extends
    JsonSerializer<Map<PassResultTypeKey, NameValueUnitJson>> {

  private static final Logger logger = LoggerFactory.getLogger(ScoreMapXmlExportSerializer.class);

  @Override
  public void serialize(Map<PassResultTypeKey, NameValueUnitJson> value, JsonGenerator jgen,
                        SerializerProvider serializerProvider) throws IOException, JsonProcessingException {

    // ensure only 1 pass in set
    Set<Integer> passes = new LinkedHashSet<>();
    for (Map.Entry<PassResultTypeKey, NameValueUnitJson> entry : value.entrySet()) {
      passes.add(entry.getKey().getPassIndex());
    }
    // More than one distinct pass index logs the set and aborts; for example, passes {0, 1} throw.
    if (1 < passes.size()) {
      logger.error("{}", passes);
      throw new IllegalArgumentException("not allowed to serialize multiple passes");
    }

    jgen.writeStartObject();

    // loop through empty or 1 pass
    for (Integer pass : Lists.newArrayList(passes)) {

      // loop through each entry, and only add the correct score type
      for (Map.Entry<PassResultTypeKey, NameValueUnitJson> entry : value.entrySet()) {
        PassResultTypeKey key = entry.getKey();

        // The Integer pass is unboxed here, so the comparison is by value and not by identity.
        // With only one pass allowed, every entry passes this check.
        if (pass == key.getPassIndex()) {
          // Only the value is written, so units are dropped; two keys with the same export name
          // would produce duplicate fields.
          jgen.writeStringField(key.getExportName(), entry.getValue().getValue());
        }
      }
    }

    jgen.writeEndObject();
  }
}
