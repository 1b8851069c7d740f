/*
 * Converts device information to and from JSON through one shared Jackson mapper taken from
 * JsonUtil. Writing pretty-prints the output. Reading from a string passes any IOException on,
 * while reading from bytes wraps it.
 */
package com.nornetec.arielle.serialization.json.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.model.device.MobileSystemInfo;
import com.nornetec.arielle.serialization.SystemInfoSerializer;
import com.nornetec.arielle.util.JsonUtil;

import java.io.IOException;

public class SystemInfoSerializerImpl implements SystemInfoSerializer {
  private final ObjectMapper mapper = JsonUtil.getCommonIgnoreErrorsMapper();

  @Override
  public String serialize(MobileSystemInfo systemInfo) throws IOException {
    return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(systemInfo);
  }

  @Override
  public MobileSystemInfo deserialize(String json) throws IOException {
    return mapper.readValue(json, MobileSystemInfo.class);
  }

  @Override
  public MobileSystemInfo deserialize(byte[] json) {
    try {
      return mapper.readValue(json, MobileSystemInfo.class);
    } catch (IOException e) {
      // The checked parse failure becomes the unchecked IllegalArgumentException that the
      // interface promises for byte input, with the cause kept.
      throw new IllegalArgumentException("Not device information JSON", e);
    }
  }
}
