/*
 * Immutable holder that the MobileSystemInfo interface names as its Jackson deserialization
 * target. The creator reads the four JSON properties into the device classifier, identifier, OS
 * and system info, and the getters hand them back unchanged.
 */
package com.nornetec.arielle.model.device;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.systeminfo.SystemInfo;

public class MobileSystemInfoImpl implements MobileSystemInfo {
  private final DeviceClassifier deviceClassifier;
  private final DeviceIdentifier deviceIdentifier;
  private final DeviceOs deviceOs;
  private final SystemInfo systemInfo;

  /**
   * Jackson builds each nested part with its own creator first. With default settings, a property
   * absent from the JSON leaves that part null, so callers of the getters must allow for it.
   */
  @JsonCreator
  public MobileSystemInfoImpl(@JsonProperty("deviceClassifier") DeviceClassifier deviceClassifier,
      @JsonProperty("deviceIdentifier") DeviceIdentifier deviceIdentifier, @JsonProperty("deviceOs") DeviceOs deviceOs,
      @JsonProperty("systemInfo") SystemInfo systemInfo) {
    this.deviceClassifier = deviceClassifier;
    this.deviceIdentifier = deviceIdentifier;
    this.deviceOs = deviceOs;
    this.systemInfo = systemInfo;
  }

  @Override
  public DeviceClassifier getDeviceClassifier() {
    return deviceClassifier;
  }

  @Override
  public DeviceIdentifier getDeviceIdentifier() {
    return deviceIdentifier;
  }

  @Override
  public DeviceOs getDeviceOs() {
    return deviceOs;
  }

  @Override
  public SystemInfo getSystemInfo() {
    return systemInfo;
  }
}
