package com.nornetec.arielle.model.testdbloaders;

import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.ResultType;

/**
 * Result types named across products (battery charge, overall scores), looked up once their
 * families are loaded.
 */
public final class AllResultTypes {
  static {
    // Must stay above the fields: they are looked up in the loaded test database.
    TestDb.load(ImmutableSet.<BenchmarkTestFamily>builder().addAll(BenchmarkTestFamily.PCMA_TESTS)
        .add(BenchmarkTestFamily.ICE_STORM_BATTERY).build());
  }

  private AllResultTypes() {
  }

  public static final ResultType PCMA_WORK_SCORE = TestDb.getResultTypeByJavaConstantName("PCMA_WORK_SCORE");
  public static final ResultType PCMA_BATTERY_CHARGE_AT_BEGIN =
      TestDb.getResultTypeByJavaConstantName("PCMA_BATTERY_CHARGE_AT_BEGIN");
  public static final ResultType PCMA_BATTERY_CHARGE_AT_END =
      TestDb.getResultTypeByJavaConstantName("PCMA_BATTERY_CHARGE_AT_END");
  public static final ResultType ICE_STORM_BATTERY_CHARGE_AT_BEGIN =
      TestDb.getResultTypeByJavaConstantName("ICE_STORM_BATTERY_CHARGE_AT_BEGIN");
  public static final ResultType ICE_STORM_BATTERY_CHARGE_AT_END =
      TestDb.getResultTypeByJavaConstantName("ICE_STORM_BATTERY_CHARGE_AT_END");
}
