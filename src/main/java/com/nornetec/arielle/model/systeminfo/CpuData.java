/*
 * Mutable bean for one processor, filled through setters. Numeric fields start at zero and strings
 * at null. Core frequencies live in an array that setCoreFrequency writes by index, so the array
 * must first be given its size through setCoreFrequenciesHz.
 */
package com.nornetec.arielle.model.systeminfo;

/**
 * One processor: identity, frequency limits, and the current core frequencies and load.
 */
public class CpuData {
  private String model;
  private String subModel;
  private String architecture;
  private String revision;
  private int manufacturingProcessNm;
  private int maxClockFrequencyHz;
  private int maximumFrequencyHz;
  private int minimumFrequencyHz;
  /**
   * Starts as an empty array rather than null, so getCoreFrequenciesHz returns a zero-length array
   * before any data arrives. Any setCoreFrequency call on it throws
   * ArrayIndexOutOfBoundsException.
   */
  private int[] coreFrequenciesHz = new int[0];
  /**
   * Stored separately in MHz and never recomputed here from coreFrequenciesHz, so the two change
   * independently.
   */
  private double avgOfCoreFrequenciesMhz;
  private long loadPercentage;

  public String getModel() {
    return model;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public String getSubModel() {
    return subModel;
  }

  public void setSubModel(String subModel) {
    this.subModel = subModel;
  }

  public String getArchitecture() {
    return architecture;
  }

  public void setArchitecture(String architecture) {
    this.architecture = architecture;
  }

  public String getRevision() {
    return revision;
  }

  public void setRevision(String revision) {
    this.revision = revision;
  }

  public int getManufacturingProcessNm() {
    return manufacturingProcessNm;
  }

  public void setManufacturingProcessNm(int manufacturingProcessNm) {
    this.manufacturingProcessNm = manufacturingProcessNm;
  }

  public int getMaxClockFrequencyHz() {
    return maxClockFrequencyHz;
  }

  public void setMaxClockFrequencyHz(int maxClockFrequencyHz) {
    this.maxClockFrequencyHz = maxClockFrequencyHz;
  }

  public int getMaximumFrequencyHz() {
    return maximumFrequencyHz;
  }

  public void setMaximumFrequencyHz(int maximumFrequencyHz) {
    this.maximumFrequencyHz = maximumFrequencyHz;
  }

  public int getMinimumFrequencyHz() {
    return minimumFrequencyHz;
  }

  public void setMinimumFrequencyHz(int minimumFrequencyHz) {
    this.minimumFrequencyHz = minimumFrequencyHz;
  }

  public int[] getCoreFrequenciesHz() {
    // Returns the internal array itself, so a caller's writes change this object.
    return coreFrequenciesHz;
  }

  public void setCoreFrequenciesHz(int[] coreFrequenciesHz) {
    // Stores the caller's array by reference, so later setCoreFrequency writes also show up in the
    // caller's array.
    this.coreFrequenciesHz = coreFrequenciesHz;
  }

  public void setCoreFrequency(int core, int frequencyHz) {
    // core must lie from 0 to length minus 1 of the current array. With a 4-element array, core 4
    // throws ArrayIndexOutOfBoundsException.
    coreFrequenciesHz[core] = frequencyHz;
  }

  public double getAvgOfCoreFrequenciesMhz() {
    return avgOfCoreFrequenciesMhz;
  }

  public void setAvgOfCoreFrequenciesMhz(double avgOfCoreFrequenciesMhz) {
    this.avgOfCoreFrequenciesMhz = avgOfCoreFrequenciesMhz;
  }

  public long getLoadPercentage() {
    return loadPercentage;
  }

  public void setLoadPercentage(long loadPercentage) {
    this.loadPercentage = loadPercentage;
  }
}
