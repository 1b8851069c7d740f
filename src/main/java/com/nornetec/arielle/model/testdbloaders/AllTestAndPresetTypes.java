/*
 * Builds a fixed set of named constants, each naming one benchmark test family paired with one
 * preset. Each constant comes from TestDb.getTest, and that happens once, when the class is first
 * initialized. The static block loads every benchmark test into TestDb before any of these lookups
 * run. Callers read the fields directly, with no further calls to TestDb from this class.
 */
package com.nornetec.arielle.model.testdbloaders;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * Every field is static and final, so each lookup result is fixed for the life of the class once
 * initialization ends. Code that reads any field here triggers that initialization, including the
 * load below.
 */
public final class AllTestAndPresetTypes {
  static {
    // Java runs static blocks and static field initializers in their textual order. Because this
    // block sits above the fields, the load runs before every getTest call below. If it were moved
    // under the fields, those lookups would run before TestDb had loaded its tests.
    TestDb.loadAllBenchmarkTests();
  }

  /**
   * Pairs the UNKNOWN family with the UNKNOWN preset, giving callers a named constant for the case
   * where neither part is known.
   */
  public static final TestAndPresetType UNKNOWN =
      TestDb.getTest(BenchmarkTestFamily.UNKNOWN, Preset.UNKNOWN);
  /**
   * Asks for the same family and preset pair as PCM7_TEST_DEFAULT at the end of the class. Both
   * fields therefore hold whatever getTest yields for that one key.
   */
  public static final TestAndPresetType PCM7 =
      TestDb.getTest(BenchmarkTestFamily.PCM7_TEST, Preset.DEFAULT);
  public static final TestAndPresetType PCM85_WORK_TEST_ACCELERATED =
      TestDb.getTest(BenchmarkTestFamily.PCM85_WORK_TEST, Preset.ACCELERATED);
  public static final TestAndPresetType PCM8_WORK_TEST_DEFAULT =
      TestDb.getTest(BenchmarkTestFamily.PCM8_WORK_TEST, Preset.DEFAULT);
  public static final TestAndPresetType PCM85_HOME_TEST_ACCELERATED =
      TestDb.getTest(BenchmarkTestFamily.PCM85_HOME_TEST, Preset.ACCELERATED);
  public static final TestAndPresetType PCM85_HOME_BATTERY_TEST_ACCELERATED =
      TestDb.getTest(BenchmarkTestFamily.PCM85_HOME_BATTERY_TEST, Preset.ACCELERATED);
  public static final TestAndPresetType PCM8_HOME_TEST_ACCELERATED =
      TestDb.getTest(BenchmarkTestFamily.PCM8_HOME_TEST, Preset.ACCELERATED);
  public static final TestAndPresetType PCM8_HOME_TEST_CONVENTIONAL =
      TestDb.getTest(BenchmarkTestFamily.PCM8_HOME_TEST, Preset.CONVENTIONAL);
  public static final TestAndPresetType PCM85_CREATIVE_TEST_ACCELERATED =
      TestDb.getTest(BenchmarkTestFamily.PCM85_CREATIVE_TEST, Preset.ACCELERATED);
  public static final TestAndPresetType PCM85_CREATIVE_TEST_CONVENTIONAL =
      TestDb.getTest(BenchmarkTestFamily.PCM85_CREATIVE_TEST, Preset.CONVENTIONAL);
  /**
   * One family can appear under several presets. Each family and preset pair is its own lookup and
   * its own constant, so ICE_STORM here gives four fields.
   */
  public static final TestAndPresetType ICE_STORM_PERFORMANCE =
          TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.PERFORMANCE);
  public static final TestAndPresetType ICE_STORM_EXTREME =
          TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.EXTREME);
  public static final TestAndPresetType ICE_STORM_UNLIMITED =
          TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.UNLIMITED);
  public static final TestAndPresetType ICE_STORM_CUSTOM =
          TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.CUSTOM);
  public static final TestAndPresetType ICE_STORM_BATTERY_PERFORMANCE =
          TestDb.getTest(BenchmarkTestFamily.ICE_STORM_BATTERY, Preset.PERFORMANCE);
  public static final TestAndPresetType CLOUD_GATE_PERFORMANCE =
          TestDb.getTest(BenchmarkTestFamily.CLOUD_GATE, Preset.PERFORMANCE);
  public static final TestAndPresetType CLOUD_GATE_CUSTOM =
          TestDb.getTest(BenchmarkTestFamily.CLOUD_GATE, Preset.CUSTOM);
  public static final TestAndPresetType FIRE_STRIKE_PERFORMANCE =
          TestDb.getTest(BenchmarkTestFamily.FIRE_STRIKE, Preset.PERFORMANCE);
  /**
   * FIRE_STRIKE_STRESS_TEST is a different family from FIRE_STRIKE. So FIRE_STRIKE_PERFORMANCE and
   * FIRE_STRIKE_PERFORMANCE_STRESS_TEST look up different keys even though both use the
   * PERFORMANCE preset.
   */
  public static final TestAndPresetType FIRE_STRIKE_EXTREME_STRESS_TEST =
          TestDb.getTest(BenchmarkTestFamily.FIRE_STRIKE_STRESS_TEST, Preset.EXTREME);
  public static final TestAndPresetType FIRE_STRIKE_PERFORMANCE_STRESS_TEST =
          TestDb.getTest(BenchmarkTestFamily.FIRE_STRIKE_STRESS_TEST, Preset.PERFORMANCE);
  public static final TestAndPresetType FIRE_STRIKE_ULTRA_STRESS_TEST =
          TestDb.getTest(BenchmarkTestFamily.FIRE_STRIKE_STRESS_TEST, Preset.ULTRA);
  /**
   * Uses the same DM11_TEST and PERFORMANCE pair as DM11_TEST_PERFORMANCE further down. Both names
   * read the result of the same key.
   */
  public static final TestAndPresetType DM11_PERFORMANCE =
      TestDb.getTest(BenchmarkTestFamily.DM11_TEST, Preset.PERFORMANCE);
  public static final TestAndPresetType FIRE_STRIKE_EXTREME =
      TestDb.getTest(BenchmarkTestFamily.FIRE_STRIKE, Preset.EXTREME);
  public static final TestAndPresetType FIRE_STRIKE_ULTRA =
      TestDb.getTest(BenchmarkTestFamily.FIRE_STRIKE, Preset.ULTRA);
  /**
   * The SKY_DIVER family is looked up with three presets here, and SKY_DIVER_STRESS_TEST is a
   * separate family just below.
   */
  public static final TestAndPresetType SKY_DIVER_UNLIMITED =
      TestDb.getTest(BenchmarkTestFamily.SKY_DIVER, Preset.UNLIMITED);
  public static final TestAndPresetType SKY_DIVER_CUSTOM =
      TestDb.getTest(BenchmarkTestFamily.SKY_DIVER, Preset.CUSTOM);
  public static final TestAndPresetType SKY_DIVER_PERFORMANCE =
      TestDb.getTest(BenchmarkTestFamily.SKY_DIVER, Preset.PERFORMANCE);
  public static final TestAndPresetType SKY_DIVER_PERFORMANCE_STRESS_TEST =
      TestDb.getTest(BenchmarkTestFamily.SKY_DIVER_STRESS_TEST, Preset.PERFORMANCE);
  public static final TestAndPresetType FARANDOLE_CUSTOM =
          TestDb.getTest(BenchmarkTestFamily.FARANDOLE, Preset.CUSTOM);
  public static final TestAndPresetType TIME_SPY_PERFORMANCE =
          TestDb.getTest(BenchmarkTestFamily.TIME_SPY, Preset.PERFORMANCE);
  public static final TestAndPresetType TIME_SPY_EXTREME =
          TestDb.getTest(BenchmarkTestFamily.TIME_SPY, Preset.EXTREME);
  public static final TestAndPresetType TIME_SPY_CUSTOM =
          TestDb.getTest(BenchmarkTestFamily.TIME_SPY, Preset.CUSTOM);
  public static final TestAndPresetType TIME_SPY_PERFORMANCE_STRESS_TEST =
          TestDb.getTest(BenchmarkTestFamily.TIME_SPY_STRESS_TEST, Preset.PERFORMANCE);
  /**
   * SLING_SHOT is looked up with six presets: DX_11, ES_30 and ES_31, each with and without an
   * UNLIMITED form. Each preset is a separate enum value, not a flag on a shared one.
   */
  public static final TestAndPresetType SLING_SHOT_DX_11 =
          TestDb.getTest(BenchmarkTestFamily.SLING_SHOT, Preset.DX_11);
  public static final TestAndPresetType SLING_SHOT_DX_11_UNLIMITED =
          TestDb.getTest(BenchmarkTestFamily.SLING_SHOT, Preset.DX_11_UNLIMITED);
  public static final TestAndPresetType SLING_SHOT_ES_30 =
          TestDb.getTest(BenchmarkTestFamily.SLING_SHOT, Preset.ES_30);
  public static final TestAndPresetType SLING_SHOT_ES_31 =
          TestDb.getTest(BenchmarkTestFamily.SLING_SHOT, Preset.ES_31);
  public static final TestAndPresetType SLING_SHOT_ES_30_UNLIMITED =
          TestDb.getTest(BenchmarkTestFamily.SLING_SHOT, Preset.ES_30_UNLIMITED);
  public static final TestAndPresetType SLING_SHOT_ES_31_UNLIMITED =
          TestDb.getTest(BenchmarkTestFamily.SLING_SHOT, Preset.ES_31_UNLIMITED);
  /**
   * PCMA_WORK and PCMA_WORK_BATTERY are separate families, so the two DEFAULT lookups here give
   * separate constants.
   */
  public static final TestAndPresetType PCMA_WORK_DEFAULT =
      TestDb.getTest(BenchmarkTestFamily.PCMA_WORK, Preset.DEFAULT);
  public static final TestAndPresetType PCMA_WORK_BATTERY_DEFAULT =
      TestDb.getTest(BenchmarkTestFamily.PCMA_WORK_BATTERY, Preset.DEFAULT);
  public static final TestAndPresetType FIRE_STRIKE_CUSTOM =
      TestDb.getTest(BenchmarkTestFamily.FIRE_STRIKE, Preset.CUSTOM);
  public static final TestAndPresetType DM11_TEST_PERFORMANCE =
      TestDb.getTest(BenchmarkTestFamily.DM11_TEST, Preset.PERFORMANCE);
  /**
   * DM06_TEST and DM03_TEST are each looked up only with the DEFAULT preset.
   */
  public static final TestAndPresetType DM06_TEST_DEFAULT =
      TestDb.getTest(BenchmarkTestFamily.DM06_TEST, Preset.DEFAULT);
  public static final TestAndPresetType DM03_TEST_DEFAULT =
      TestDb.getTest(BenchmarkTestFamily.DM03_TEST, Preset.DEFAULT);
  public static final TestAndPresetType DMV_TEST_PERFORMANCE =
      TestDb.getTest(BenchmarkTestFamily.DMV_TEST, Preset.PERFORMANCE);
  /**
   * Reads the same PCM7_TEST and DEFAULT pair as the PCM7 field near the top of the class.
   */
  public static final TestAndPresetType PCM7_TEST_DEFAULT =
      TestDb.getTest(BenchmarkTestFamily.PCM7_TEST, Preset.DEFAULT);
}
