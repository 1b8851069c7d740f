/*
 * Derives graphics, physics and overall scores from the Ice Storm workload frame rates of a run,
 * for the PERFORMANCE, EXTREME and UNLIMITED presets. The constructor does all the work and leaves
 * an immutable map keyed by ResultType. Cancelled or custom runs get DISABLED zero entries.
 * Completed DM_ANDROID runs get three computed OK scores. Runs of any other product get an empty
 * map. The lookup methods only read that map, using TestDb with the stored test and preset.
 */
package com.nornetec.arielle.scoreformula.impl;

import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.scoreformula.ScoreFormula;
import com.google.common.collect.ImmutableMap;

public final class DmAndroidScoreFormula implements ScoreFormula {

  /**
   * Graphics points are the harmonic mean of the two graphics frame rates times 230; physics
   * points are the physics frame rate times 315.
   */
  public static final float GRAPHICS_SCORE_SCALING_CONSTANT = 230;
  public static final float PHYSICS_SCORE_SCALING_CONSTANT = 315;

  /**
   * Weights of the overall harmonic mean; their sum, 0.9, is the numerator of that formula.
   */
  public static final float GRAPHICS_SCORE_WEIGHT = 0.7F;
  public static final float PHYSICS_SCORE_WEIGHT = 0.2F;

  private final ImmutableMap<ResultType, BenchmarkResult> results;
  private final TestAndPresetType testAndPresetType;

  public DmAndroidScoreFormula(BenchmarkRunState runState) {
    ImmutableMap.Builder<ResultType, BenchmarkResult> builder = new ImmutableMap.Builder<>();

    testAndPresetType = runState.findFirstExplicitBenchmarkTestInfoitem()
        .getTestAndPresetType();

    if (runState.benchmarkWasCancelled()) {
      addEmptyResults(testAndPresetType, builder);
    } else if (testAndPresetType.isCustom()) {
      addEmptyResults(testAndPresetType, builder);
    } else if (runState.getProduct() == Product.DM_ANDROID) {
      float gt1Fps;
      float gt2Fps;
      float physicsFps;
      // Only these three presets are scored; any other preset throws a RuntimeException out of the
      // constructor.
      switch (testAndPresetType.getPreset()) {
        case PERFORMANCE:
          gt1Fps = getScore(runState, WorkloadSetTypeEnum.ICE_STORM_GT1_PERFORMANCE,
              WorkloadType.ICE_STORM_GT1_PERFORMANCE);
          gt2Fps = getScore(runState, WorkloadSetTypeEnum.ICE_STORM_GT2_PERFORMANCE,
              WorkloadType.ICE_STORM_GT2_PERFORMANCE);
          physicsFps = getScore(runState, WorkloadSetTypeEnum.ICE_STORM_PHYSICS_PERFORMANCE,
              WorkloadType.ICE_STORM_PHYSICS_PERFORMANCE);
          break;
        case EXTREME:
          gt1Fps = getScore(runState, WorkloadSetTypeEnum.ICE_STORM_GT1_EXTREME,
              WorkloadType.ICE_STORM_GT1_EXTREME);
          gt2Fps = getScore(runState, WorkloadSetTypeEnum.ICE_STORM_GT2_EXTREME,
              WorkloadType.ICE_STORM_GT2_EXTREME);
          physicsFps = getScore(runState, WorkloadSetTypeEnum.ICE_STORM_PHYSICS_EXTREME,
              WorkloadType.ICE_STORM_PHYSICS_EXTREME);
          break;
        case UNLIMITED:
          gt1Fps = getScore(runState, WorkloadSetTypeEnum.ICE_STORM_GT1_UNLIMITED,
              WorkloadType.ICE_STORM_GT1_UNLIMITED);
          gt2Fps = getScore(runState, WorkloadSetTypeEnum.ICE_STORM_GT2_UNLIMITED,
              WorkloadType.ICE_STORM_GT2_UNLIMITED);
          physicsFps = getScore(runState, WorkloadSetTypeEnum.ICE_STORM_PHYSICS_UNLIMITED,
              WorkloadType.ICE_STORM_PHYSICS_UNLIMITED);
          break;
        default:
          throw new RuntimeException("Something went wrong with result parsing!");
      }

      // With 100 and 150 fps, 2 / (1/100 + 1/150) = 120, and 120 × 230 = 27600. A zero rate makes
      // this 0.
      int graphicsScore = Math
          .round((2 / ((1.0F / gt1Fps) + (1.0F / gt2Fps))) * GRAPHICS_SCORE_SCALING_CONSTANT);
      // With 30 physics fps this gives 30 × 315 = 9450.
      int physicsScore = Math.round(physicsFps * PHYSICS_SCORE_SCALING_CONSTANT);
      // 0.9 / (0.7/27600 + 0.2/9450) is about 19344. The float division turns a zero subscore into
      // an infinite term, so the overall score becomes 0 without throwing.
      int dmScore = Math.round((GRAPHICS_SCORE_WEIGHT + PHYSICS_SCORE_WEIGHT)
          / ((GRAPHICS_SCORE_WEIGHT / graphicsScore) + (PHYSICS_SCORE_WEIGHT / physicsScore)));
      addResult(testAndPresetType, builder, ResultBaseType.GRAPHICS_SCORE, Status.OK,
          graphicsScore);
      addResult(testAndPresetType, builder, ResultBaseType.PHYSICS_SCORE, Status.OK, physicsScore);
      addResult(testAndPresetType, builder, ResultBaseType.DM_SCORE, Status.OK, dmScore);
    }

    results = builder.build();
  }

  /**
   * Any exception while reading the first matching result yields 0. A value that was read is
   * clamped to at least 0.00001, so a real result never counts as zero.
   */
  private float getScore(BenchmarkRunState runState, WorkloadSetTypeEnum workloadSetType,
      WorkloadType workloadType) {
    float score = 0;
    try {
      score = Math.max(0.00001f,
          runState.getFirstWorkloadResult(workloadSetType, workloadType).getPrimaryResultItem()
              .getFloatValue());
    } catch (Exception e) {
      // missing or unreadable results default to zero score
    }
    return score;
  }

  /**
   * Adds DISABLED zero entries for graphics and the overall score. Physics is added only when the
   * preset is not UNLIMITED.
   */
  private void addEmptyResults(TestAndPresetType testAndPresetType,
      ImmutableMap.Builder<ResultType, BenchmarkResult> builder) {
    addResult(testAndPresetType, builder, ResultBaseType.GRAPHICS_SCORE, Status.DISABLED, 0);
    if (testAndPresetType.getPreset() != Preset.UNLIMITED) {
      addResult(testAndPresetType, builder, ResultBaseType.PHYSICS_SCORE, Status.DISABLED, 0);
    }
    addResult(testAndPresetType, builder, ResultBaseType.DM_SCORE, Status.DISABLED, 0);
  }

  /**
   * Each result gets its concrete ResultType from TestDb. Two puts with the same type would make
   * build() throw.
   */
  private void addResult(TestAndPresetType testAndPresetType,
      ImmutableMap.Builder<ResultType, BenchmarkResult> builder,
      ResultBaseType resultBaseType, Status status, int value) {
    ResultType resultType =
        TestDb.getResultTypeByTestAndBaseType(testAndPresetType, resultBaseType);
    builder
        .put(resultType, new BenchmarkResult(-1, resultType, value, status));
  }

  /**
   * Returns null when the map has no entry for the resolved type.
   */
  @Override
  public BenchmarkResult getResult(ResultBaseType resultBaseType) {
    ResultType type = TestDb.getResultTypeByTestAndBaseType(testAndPresetType, resultBaseType);
    return results.get(type);
  }

  @Override
  public ImmutableMap<ResultType, BenchmarkResult> getResults() {
    return results;
  }
}
