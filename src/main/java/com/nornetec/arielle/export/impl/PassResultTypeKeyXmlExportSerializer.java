/*
 * Writes a PassResultTypeKey as a JSON field name taken from its export name. Because it writes
 * only a name, it fits only where a key is expected.
 */
package com.nornetec.arielle.export.impl;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.nornetec.arielle.model.PassResultTypeKey;

import java.io.IOException;

final class PassResultTypeKeyXmlExportSerializer extends JsonSerializer<PassResultTypeKey> {

  @Override
  public void serialize(PassResultTypeKey value, JsonGenerator jgen,
      SerializerProvider provider) throws IOException {
    jgen.writeFieldName(value.getExportName());
  }

}
