package com.nornetec.arielle.model.systeminfo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableList;

/**
 * A sample of the device's state (battery, power source, processors, memory, software), stamped
 * with System.nanoTime() when it was last updated.
 */
public class SystemInfo {
  private boolean valid = true;
  private long relativeTimestampNs;
  private BatteryData battery = new BatteryData();
  private PowerSource powerSource = new PowerSource();
  private ImmutableList<CpuData> cpus = ImmutableList.of();
  private ImmutableList<GpuData> gpus = ImmutableList.of();
  private MemoryData memory = new MemoryData();
  private SoftwareData software = new SoftwareData();

  /**
   * A fresh sample that is not valid and older than any real one.
   */
  public static SystemInfo getInvalidInstance() {
    SystemInfo info = new SystemInfo();
    info.valid = false;
    return info;
  }

  @JsonIgnore
  public boolean isValid() {
    return valid;
  }

  public long getRelativeTimestampNs() {
    return relativeTimestampNs;
  }

  public void updateTimestamps() {
    relativeTimestampNs = System.nanoTime();
  }

  /**
   * Carries over what must survive from an earlier sample: the most external power source seen.
   */
  public void accumulate(SystemInfo previous) {
    powerSource.setMaxDetectedType(previous.getPowerSource().getMaxDetectedType());
  }

  public BatteryData getBattery() {
    return battery;
  }

  public void setBattery(BatteryData battery) {
    this.battery = battery;
  }

  public PowerSource getPowerSource() {
    return powerSource;
  }

  public void setPowerSource(PowerSource powerSource) {
    this.powerSource = powerSource;
  }

  public ImmutableList<CpuData> getCpus() {
    return cpus;
  }

  public void setCpus(ImmutableList<CpuData> cpus) {
    this.cpus = cpus;
  }

  public ImmutableList<GpuData> getGpus() {
    return gpus;
  }

  public void setGpus(ImmutableList<GpuData> gpus) {
    this.gpus = gpus;
  }

  public MemoryData getMemory() {
    return memory;
  }

  public void setMemory(MemoryData memory) {
    this.memory = memory;
  }

  public SoftwareData getSoftware() {
    return software;
  }

  public void setSoftware(SoftwareData software) {
    this.software = software;
  }
}
