/*
 * Immutable device description that Jackson builds from the fields named in its creator. Each
 * field has a plain getter, and nothing is validated or normalized. It is one of the parts
 * MobileSystemInfoImpl is made of.
 */
package com.nornetec.arielle.model.device;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What a device is, as results are compared by: brand, model, device, maker and processor.
 */
public class DeviceClassifier {
  private final String brand;
  private final String model;
  private final String device;
  private final String manufacturer;
  private final String cpuModel;
  private final String cpuModel2;
  /**
   * A primitive, so with Jackson's default settings a missing cpuClockFrequency reads as 0, while
   * missing string fields read as null.
   */
  private final int cpuClockFrequency;

  @JsonCreator
  public DeviceClassifier(@JsonProperty("brand") String brand, @JsonProperty("model") String model,
      @JsonProperty("device") String device, @JsonProperty("manufacturer") String manufacturer,
      @JsonProperty("cpuModel") String cpuModel, @JsonProperty("cpuModel2") String cpuModel2,
      @JsonProperty("cpuClockFrequency") int cpuClockFrequency) {
    this.brand = brand;
    this.model = model;
    this.device = device;
    this.manufacturer = manufacturer;
    this.cpuModel = cpuModel;
    this.cpuModel2 = cpuModel2;
    // Values are stored as given, so null and empty strings are kept.
    this.cpuClockFrequency = cpuClockFrequency;
  }

  public String getBrand() {
    return brand;
  }

  public String getModel() {
    return model;
  }

  public String getDevice() {
    return device;
  }

  public String getManufacturer() {
    return manufacturer;
  }

  public String getCpuModel() {
    return cpuModel;
  }

  public String getCpuModel2() {
    return cpuModel2;
  }

  public int getCpuClockFrequency() {
    return cpuClockFrequency;
  }
}
