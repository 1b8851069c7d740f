package com.nornetec.arielle.serialization;

import com.nornetec.arielle.model.device.MobileSystemInfo;

import java.io.IOException;

/**
 * The device information of a result as JSON (Systeminfo.json).
 */
public interface SystemInfoSerializer {
  String serialize(MobileSystemInfo systemInfo) throws IOException;

  MobileSystemInfo deserialize(String json) throws IOException;

  /**
   * Throws IllegalArgumentException when the bytes are not such JSON.
   */
  MobileSystemInfo deserialize(byte[] json);
}
