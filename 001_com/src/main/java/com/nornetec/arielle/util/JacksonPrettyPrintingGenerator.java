package com.nornetec.arielle.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes one value as indented JSON into a byte buffer.
 */
public class JacksonPrettyPrintingGenerator {
  private final ObjectMapper mapper;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  public JacksonPrettyPrintingGenerator(ObjectMapper mapper) {
    this.mapper = mapper;
  }

  public void writeValue(Object value) throws IOException {
    mapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
  }

  public byte[] toByteArray() {
    return out.toByteArray();
  }
}
