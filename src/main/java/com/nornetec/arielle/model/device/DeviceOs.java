/*
 * Pairs an operating system type with its version text, as read by Jackson; nothing is parsed or
 * checked.
 */
package com.nornetec.arielle.model.device;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceOs {
  private final DeviceOsType osType;
  /**
   * Kept as text, not as a Version.
   */
  private final String osVersion;

  @JsonCreator
  public DeviceOs(@JsonProperty("osType") DeviceOsType osType, @JsonProperty("osVersion") String osVersion) {
    this.osType = osType;
    this.osVersion = osVersion;
  }

  public DeviceOsType getOsType() {
    return osType;
  }

  public String getOsVersion() {
    return osVersion;
  }
}
