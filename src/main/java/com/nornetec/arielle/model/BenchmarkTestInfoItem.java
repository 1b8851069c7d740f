/*
 * Mutable pairing of a test version with its run type. The test, its key and both selection flags
 * are read through these two fields on each call, so they follow any later setter call.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.internal.TestAndPresetKey;

/**
 * A test of a run state, its version and whether it runs.
 */
public class BenchmarkTestInfoItem {
  private BenchmarkTestVersion benchmarkTestVersion;
  private TestRunType testRunType;

  public BenchmarkTestInfoItem(BenchmarkTestVersion benchmarkTestVersion, TestRunType testRunType) {
    this.benchmarkTestVersion = benchmarkTestVersion;
    this.testRunType = testRunType;
  }

  public TestAndPresetType getTestAndPresetType() {
    // A null version makes this call, getTestAndPresetKey and anything that reads the test throw
    // NullPointerException.
    return benchmarkTestVersion.getTestAndPresetType();
  }

  public TestAndPresetKey getTestAndPresetKey() {
    // Builds a new key from the test's family and preset on each call.
    TestAndPresetType test = getTestAndPresetType();
    return new TestAndPresetKey(test.getBenchmarkTestFamily(), test.getPreset());
  }

  public BenchmarkTestVersion getBenchmarkTestVersion() {
    return benchmarkTestVersion;
  }

  public void setBenchmarkTestVersion(BenchmarkTestVersion benchmarkTestVersion) {
    this.benchmarkTestVersion = benchmarkTestVersion;
  }

  public TestRunType getTestRunType() {
    return testRunType;
  }

  public void setTestRunType(TestRunType testRunType) {
    this.testRunType = testRunType;
  }

  public boolean isSelectedToRun() {
    // Delegates to the run type, as isExplicitlySelectedToRun does below, so a null run type
    // throws here.
    return testRunType.isSelectedToRun();
  }

  public boolean isExplicitlySelectedToRun() {
    return testRunType.isExplicitlySelectedToRun();
  }
}
