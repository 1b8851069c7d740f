/*
 * A test paired with the version it runs at; the test is fixed at construction, while setVersion
 * can replace the version.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * A test at the version the run uses.
 */
public class BenchmarkTestVersion {
  private final TestAndPresetType testAndPresetType;
  private Version version;

  public BenchmarkTestVersion(TestAndPresetType testAndPresetType, Version version) {
    this.testAndPresetType = testAndPresetType;
    this.version = version;
  }

  public TestAndPresetType getTestAndPresetType() {
    return testAndPresetType;
  }

  public Version getVersion() {
    return version;
  }

  public void setVersion(Version version) {
    this.version = version;
  }
}
