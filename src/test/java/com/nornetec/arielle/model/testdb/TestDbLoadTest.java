/*
 * Checks the static test database after the same loads the app makes at start. The loaded families
 * must cover the Android product, the Work 3.0 test must resolve its overall result type, and the
 * battery-charge result type must map to three battery tests. It also checks that a family without
 * a test-db file fails to load with a message naming that family.
 */
package com.nornetec.arielle.model.testdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultLevelType;

import org.junit.Test;

public class TestDbLoadTest {

  /** The loads GypsumApplication.loadTestDb() makes at start. */
  @Test
  public void loadsTheFamiliesTheAppStartsWith() {
    TestDb.load(BenchmarkTestFamily.getByProduct(Product.PCM_ANDROID));
    TestDb.load(BenchmarkTestFamily.PCMA_WORK_V3);
    TestDb.load(BenchmarkTestFamily.PCMA_WORK_V3_BATTERY);
    TestDb.load(BenchmarkTestFamily.PCMA_STORAGE_V2);

    // containsAll rather than equality leaves room for other families that the static TestDb
    // already holds.
    assertTrue(TestDb.getLoadedBenchmarkTestFamilies().containsAll(BenchmarkTestFamily.getByProduct(Product.PCM_ANDROID)));
    assertEquals("PCMA_WORK_V3_SCORE", TestDb.getResultTypeByTestAndLevel(
        TestDb.getTest(BenchmarkTestFamily.PCMA_WORK_V3, Preset.DEFAULT), ResultLevelType.OVERALL).getJavaConstantName());
    // The charge-at-end result type is shared by the battery tests of three Work versions;
    // comparing sets ignores the order getTests returns them in.
    assertEquals(ImmutableSet.of(TestDb.getTest(BenchmarkTestFamily.PCMA_WORK_V3_BATTERY, Preset.DEFAULT),
        TestDb.getTest(BenchmarkTestFamily.PCMA_WORK_BATTERY, Preset.DEFAULT),
        TestDb.getTest(BenchmarkTestFamily.PCMA_WORK_V2_BATTERY, Preset.DEFAULT)),
        ImmutableSet.copyOf(TestDb.getTests(TestDb.getResultTypeByJavaConstantName("PCMA_BATTERY_CHARGE_AT_END"))));
    assertEquals("PcmaWritingLoad", PcmaResultTypes.PCMA_WRITING_LOAD.getCamelCaseName());
  }

  @Test
  public void familyWithoutTestDbFileFailsToLoad() {
    try {
      // PCM7_TEST has no test-db file, so building the implementation must throw with the family's
      // name in the message.
      new TestDbLoader(null, ImmutableSet.of(BenchmarkTestFamily.PCM7_TEST)).getTestDbImpl();
      fail();
    } catch (RuntimeException e) {
      assertEquals("Error reading family PCM7_TEST", e.getMessage());
    }
  }
}
