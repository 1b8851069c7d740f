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

  /**
   * Its caller (chops JsonService) handles no checked exception, so a failure is unchecked.
   */
  public void writeValue(Object value) {
    try {
      mapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
    } catch (IOException e) {
      throw new RuntimeException("could not write " + value, e);
    }
  }

  public byte[] toByteArray() {
    return out.toByteArray();
  }
}
