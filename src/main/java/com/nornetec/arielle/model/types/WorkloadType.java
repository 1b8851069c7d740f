/*
 * Lists each workload with the product and preset it belongs to, and maps between constants and
 * the upper camel case names used in text. findByName scans all constants and falls back to
 * UNKNOWN. get builds on findByName but throws instead, except when the name really is UNKNOWN's
 * own. isDemo and TIME_SPY_WORKLOADS group workloads, one by constant name and one by a
 * hand-written list.
 */
package com.nornetec.arielle.model.types;

import com.google.common.base.CaseFormat;
import com.google.common.collect.ImmutableSet;

/**
 * One workload a benchmark run starts. Its name is the constant name in upper camel case
 * (PCMA_WRITING_V3 is PcmaWritingV3), the form monitoring events and dependency files use.
 */
public enum WorkloadType {
  /**
   * UNKNOWN is the fallback of findByName. Its own name is "Unknown", which get accepts without
   * throwing.
   */
  UNKNOWN(Product.UNKNOWN, Preset.UNKNOWN),
  PCMA_WEB_BROWSING(Product.PCM_ANDROID, Preset.DEFAULT),
  PCMA_VIDEO_PLAYBACK(Product.PCM_ANDROID, Preset.DEFAULT),
  PCMA_WRITING(Product.PCM_ANDROID, Preset.DEFAULT),
  PCMA_PHOTO_EDITING(Product.PCM_ANDROID, Preset.DEFAULT),
  PCMA_STORAGE(Product.PCM_ANDROID, Preset.DEFAULT),
  PCMA_STORAGE_V2(Product.PCM_ANDROID, Preset.DEFAULT),
  PCMA_WEB_BROWSING_V3(Product.PCM_ANDROID, Preset.DEFAULT),
  PCMA_VIDEO_EDITING_V3(Product.PCM_ANDROID, Preset.DEFAULT),
  PCMA_WRITING_V3(Product.PCM_ANDROID, Preset.DEFAULT),
  PCMA_PHOTO_EDITING_V3(Product.PCM_ANDROID, Preset.DEFAULT),
  PCMA_DATA_MANIPULATION_V3(Product.PCM_ANDROID, Preset.DEFAULT),
  ICE_STORM_GT1_PERFORMANCE(Product.DM_ANDROID, Preset.PERFORMANCE),
  ICE_STORM_GT2_PERFORMANCE(Product.DM_ANDROID, Preset.PERFORMANCE),
  ICE_STORM_PHYSICS_PERFORMANCE(Product.DM_ANDROID, Preset.PERFORMANCE),
  ICE_STORM_GT1_EXTREME(Product.DM_ANDROID, Preset.EXTREME),
  ICE_STORM_GT2_EXTREME(Product.DM_ANDROID, Preset.EXTREME),
  ICE_STORM_PHYSICS_EXTREME(Product.DM_ANDROID, Preset.EXTREME),
  ICE_STORM_GT1_UNLIMITED(Product.DM_ANDROID, Preset.UNLIMITED),
  ICE_STORM_GT2_UNLIMITED(Product.DM_ANDROID, Preset.UNLIMITED),
  ICE_STORM_PHYSICS_UNLIMITED(Product.DM_ANDROID, Preset.UNLIMITED),
  SLING_SHOT_GT1_ES_30(Product.DM_ANDROID, Preset.ES_30),
  SLING_SHOT_GT2_ES_30(Product.DM_ANDROID, Preset.ES_30),
  SLING_SHOT_PHYSICS_ES_30(Product.DM_ANDROID, Preset.ES_30),
  SLING_SHOT_GT1_ES_31(Product.DM_ANDROID, Preset.ES_31),
  SLING_SHOT_GT2_ES_31(Product.DM_ANDROID, Preset.ES_31),
  SLING_SHOT_PHYSICS_ES_31(Product.DM_ANDROID, Preset.ES_31),
  SLING_SHOT_GT1_ES_30_UNLIMITED(Product.DM_ANDROID, Preset.ES_30_UNLIMITED),
  SLING_SHOT_GT2_ES_30_UNLIMITED(Product.DM_ANDROID, Preset.ES_30_UNLIMITED),
  SLING_SHOT_PHYSICS_ES_30_UNLIMITED(Product.DM_ANDROID, Preset.ES_30_UNLIMITED),
  SLING_SHOT_GT1_ES_31_UNLIMITED(Product.DM_ANDROID, Preset.ES_31_UNLIMITED),
  SLING_SHOT_GT2_ES_31_UNLIMITED(Product.DM_ANDROID, Preset.ES_31_UNLIMITED),
  SLING_SHOT_PHYSICS_ES_31_UNLIMITED(Product.DM_ANDROID, Preset.ES_31_UNLIMITED),
  SLING_SHOT_PHYSICS_CUSTOM(Product.DM_ANDROID, Preset.CUSTOM),
  TIME_SPY_DEMO_PERFORMANCE(Product.DM, Preset.PERFORMANCE),
  TIME_SPY_DEMO_EXTREME(Product.DM, Preset.EXTREME),
  TIME_SPY_DEMO_CUSTOM(Product.DM, Preset.CUSTOM),
  TIME_SPY_CPU_TEST_CUSTOM(Product.DM, Preset.CUSTOM);

  /**
   * The set is listed by hand, so a new constant of this group is not in it until it is added
   * here.
   */
  public static final ImmutableSet<WorkloadType> TIME_SPY_WORKLOADS = ImmutableSet.of(TIME_SPY_DEMO_PERFORMANCE,
      TIME_SPY_DEMO_EXTREME, TIME_SPY_DEMO_CUSTOM, TIME_SPY_CPU_TEST_CUSTOM);

  private final Product product;
  private final Preset preset;

  WorkloadType(Product product, Preset preset) {
    this.product = product;
    this.preset = preset;
  }

  public Product getProduct() {
    return product;
  }

  public Preset getPreset() {
    return preset;
  }

  /**
   * Matches "DEMO" anywhere in the constant name, so TIME_SPY_DEMO_CUSTOM counts as a demo and
   * TIME_SPY_CPU_TEST_CUSTOM does not. Renaming a constant changes the answer.
   */
  public boolean isDemo() {
    return name().contains("DEMO");
  }

  /**
   * The name is converted on each call. For example, SLING_SHOT_GT1_ES_30 becomes
   * SlingShotGt1Es30, and digits stay attached to the word before them.
   */
  public String getName() {
    return CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, name());
  }

  /**
   * UNKNOWN when no workload has this name.
   */
  public static WorkloadType findByName(String name) {
    // A linear scan that recomputes every name on each lookup. The match is case sensitive, so
    // "pcmawritingv3" is not found.
    for (WorkloadType type : values()) {
      if (type.getName().equals(name)) {
        return type;
      }
    }
    return UNKNOWN;
  }

  /**
   * Throws IllegalArgumentException when no workload has this name.
   */
  public static WorkloadType get(String name) {
    WorkloadType type = findByName(name);
    // findByName returns UNKNOWN both for a miss and for the name "Unknown", and comparing the
    // name tells the two apart. A null name also throws, since findByName gives UNKNOWN and
    // "Unknown".equals(null) is false.
    if (type == UNKNOWN && !UNKNOWN.getName().equals(name)) {
      throw new IllegalArgumentException("Unknown workload type " + name);
    }
    return type;
  }
}
