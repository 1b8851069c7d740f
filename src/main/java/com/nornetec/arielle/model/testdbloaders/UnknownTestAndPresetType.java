/*
 * Holds the test for the UNKNOWN family and UNKNOWN preset as a constant, fetched from the test
 * database when the class is first used.
 */
package com.nornetec.arielle.model.testdbloaders;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * The unknown test, which TestDb always holds.
 */
public final class UnknownTestAndPresetType {
  private UnknownTestAndPresetType() {
  }

  /**
   * Unlike the other holders, no load is called before this lookup, so it gets whatever the test
   * database holds at that moment.
   */
  public static final TestAndPresetType UNKNOWN = TestDb.getTest(BenchmarkTestFamily.UNKNOWN, Preset.UNKNOWN);
}
