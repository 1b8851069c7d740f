/*
 * Computes graphics, physics and overall scores for a run from the frame rates of its workloads,
 * for the ES 3.0 and ES 3.1 presets, each limited or unlimited. All the work happens in the
 * constructor. The first explicit benchmark test fixes the test and preset. Cancelled or custom
 * runs then get DISABLED zero results; otherwise the three scores are derived and stored in an
 * immutable map keyed by ResultType. For other products nothing is added and the map stays empty.
 * getResult turns a base type into its ResultType through TestDb for the stored test and preset,
 * then looks it up.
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

public class ArkanScoreFormula implements ScoreFormula {

  /**
   * Multipliers that turn frame rates into points. Graphics uses the harmonic mean of the two
   * graphics tests times 230; physics uses the physics frame rate times 315.
   */
  public static final float GRAPHICS_SCORE_SCALING_CONSTANT = 230;
  public static final float PHYSICS_SCORE_SCALING_CONSTANT = 315;

  /**
   * Weights of the weighted harmonic mean that gives the overall score. They sum to 0.9, which the
   * formula uses as its numerator.
   */
  public static final float GRAPHICS_SCORE_WEIGHT = 0.7F;
  public static final float PHYSICS_SCORE_WEIGHT = 0.2F;

  private final ImmutableMap<ResultType, BenchmarkResult> results;
  private final TestAndPresetType testAndPresetType;

  public ArkanScoreFormula(BenchmarkRunState runState) {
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
      // A preset other than the four listed throws, so the constructor fails and stores no
      // results.
      switch (testAndPresetType.getPreset()) {
        case ES_30:
          gt1Fps = getScore(runState, WorkloadSetTypeEnum.SLING_SHOT_GT1_ES_30,
              WorkloadType.SLING_SHOT_GT1_ES_30);
          gt2Fps = getScore(runState, WorkloadSetTypeEnum.SLING_SHOT_GT2_ES_30,
              WorkloadType.SLING_SHOT_GT2_ES_30);
          physicsFps = getScore(runState, WorkloadSetTypeEnum.SLING_SHOT_PHYSICS_ES_30,
              WorkloadType.SLING_SHOT_PHYSICS_ES_30);
          break;
        case ES_30_UNLIMITED:
          gt1Fps = getScore(runState, WorkloadSetTypeEnum.SLING_SHOT_GT1_ES_30_UNLIMITED,
              WorkloadType.SLING_SHOT_GT1_ES_30_UNLIMITED);
          gt2Fps = getScore(runState, WorkloadSetTypeEnum.SLING_SHOT_GT2_ES_30_UNLIMITED,
              WorkloadType.SLING_SHOT_GT2_ES_30_UNLIMITED);
          physicsFps = getScore(runState, WorkloadSetTypeEnum.SLING_SHOT_PHYSICS_ES_30_UNLIMITED,
              WorkloadType.SLING_SHOT_PHYSICS_ES_30_UNLIMITED);
          break;
        case ES_31:
          gt1Fps = getScore(runState, WorkloadSetTypeEnum.SLING_SHOT_GT1_ES_31,
              WorkloadType.SLING_SHOT_GT1_ES_31);
          gt2Fps = getScore(runState, WorkloadSetTypeEnum.SLING_SHOT_GT2_ES_31,
              WorkloadType.SLING_SHOT_GT2_ES_31);
          physicsFps = getScore(runState, WorkloadSetTypeEnum.SLING_SHOT_PHYSICS_ES_31,
              WorkloadType.SLING_SHOT_PHYSICS_ES_31);
          break;
        case ES_31_UNLIMITED:
          gt1Fps = getScore(runState, WorkloadSetTypeEnum.SLING_SHOT_GT1_ES_31_UNLIMITED,
              WorkloadType.SLING_SHOT_GT1_ES_31_UNLIMITED);
          gt2Fps = getScore(runState, WorkloadSetTypeEnum.SLING_SHOT_GT2_ES_31_UNLIMITED,
              WorkloadType.SLING_SHOT_GT2_ES_31_UNLIMITED);
          physicsFps = getScore(runState, WorkloadSetTypeEnum.SLING_SHOT_PHYSICS_ES_31_UNLIMITED,
              WorkloadType.SLING_SHOT_PHYSICS_ES_31_UNLIMITED);
          break;
        default:
          throw new RuntimeException("Something went wrong with result parsing!");
      }

      // Harmonic mean of the two graphics rates, scaled. With 40 and 60 fps, 2 / (1/40 + 1/60) =
      // 48, and 48 × 230 = 11040. A zero rate makes its reciprocal infinite, so the mean and the
      // score become 0.
      int graphicsScore = Math
          .round((2 / ((1.0F / gt1Fps) + (1.0F / gt2Fps))) * GRAPHICS_SCORE_SCALING_CONSTANT);
      // With 20 physics fps this gives 20 × 315 = 6300.
      int physicsScore = Math.round(physicsFps * PHYSICS_SCORE_SCALING_CONSTANT);
      // Weighted harmonic mean: 0.9 / (0.7/11040 + 0.2/6300) is about 9459. The divisions are in
      // float, so a zero subscore gives an infinite term and an overall score of 0 rather than an
      // exception.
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
   * Reads the primary float value of the first result for the given workload set and workload. Any
   * exception yields 0, while a value that was read is raised to at least 0.00001, so only a
   * missing or unreadable result gives a zero rate.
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
   * Records the graphics and overall scores as DISABLED with value 0, and the physics score too
   * unless the preset is UNLIMITED.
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
   * The builder's build() throws if two puts map to the same ResultType, so each base type must
   * resolve to a distinct type for this test and preset.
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
   * Returns null when nothing was stored for that type, for example for other products or for a
   * physics score skipped under UNLIMITED.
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
