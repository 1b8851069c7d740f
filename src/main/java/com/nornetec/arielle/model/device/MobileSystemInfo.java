package com.nornetec.arielle.model.device;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.nornetec.arielle.model.systeminfo.SystemInfo;

/**
 * The device a result was run on (Systeminfo.json of a result zip).
 */
@JsonDeserialize(as = MobileSystemInfoImpl.class)
public interface MobileSystemInfo {
  DeviceClassifier getDeviceClassifier();

  DeviceIdentifier getDeviceIdentifier();

  DeviceOs getDeviceOs();

  SystemInfo getSystemInfo();
}
