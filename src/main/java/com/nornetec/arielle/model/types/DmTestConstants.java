/*
 * Gives names to fifteen pairs of test family and preset. Each pair is obtained from
 * TestAndPresetType.get when this class is first initialized, so other code can refer to a pair
 * without repeating the lookup. The private constructor keeps the class a holder of constants
 * only.
 */
package com.nornetec.arielle.model.types;

public final class DmTestConstants {

    /**
     * The families get different sets of presets: four each for ICE_STORM and FIRE_STRIKE, three
     * for SKY_DIVER and two each for CLOUD_GATE and FARANDOLE. A pair that is not listed here has
     * no constant.
     */
    public static final TestAndPresetType ICE_STORM_PERFORMANCE = TestAndPresetType
            .get(BenchmarkTestFamily.ICE_STORM, Preset.PERFORMANCE);

    public static final TestAndPresetType ICE_STORM_EXTREME = TestAndPresetType
            .get(BenchmarkTestFamily.ICE_STORM, Preset.EXTREME);

    public static final TestAndPresetType ICE_STORM_UNLIMITED = TestAndPresetType
            .get(BenchmarkTestFamily.ICE_STORM, Preset.UNLIMITED);

    public static final TestAndPresetType ICE_STORM_CUSTOM = TestAndPresetType
            .get(BenchmarkTestFamily.ICE_STORM, Preset.CUSTOM);

    public static final TestAndPresetType CLOUD_GATE_PERFORMANCE = TestAndPresetType
            .get(BenchmarkTestFamily.CLOUD_GATE, Preset.PERFORMANCE);

    public static final TestAndPresetType CLOUD_GATE_CUSTOM = TestAndPresetType
            .get(BenchmarkTestFamily.CLOUD_GATE, Preset.CUSTOM);

    public static final TestAndPresetType FIRE_STRIKE_PERFORMANCE = TestAndPresetType
            .get(BenchmarkTestFamily.FIRE_STRIKE, Preset.PERFORMANCE);

    public static final TestAndPresetType FIRE_STRIKE_EXTREME = TestAndPresetType
            .get(BenchmarkTestFamily.FIRE_STRIKE, Preset.EXTREME);

    public static final TestAndPresetType FIRE_STRIKE_CUSTOM = TestAndPresetType
            .get(BenchmarkTestFamily.FIRE_STRIKE, Preset.CUSTOM);

    /**
     * FIRE_STRIKE is the only family here with an ULTRA preset.
     */
    public static final TestAndPresetType FIRE_STRIKE_ULTRA = TestAndPresetType
            .get(BenchmarkTestFamily.FIRE_STRIKE, Preset.ULTRA);

    public static final TestAndPresetType SKY_DIVER_PERFORMANCE = TestAndPresetType
            .get(BenchmarkTestFamily.SKY_DIVER, Preset.PERFORMANCE);

    /**
     * SKY_DIVER and ICE_STORM are the only families here with an UNLIMITED preset.
     */
    public static final TestAndPresetType SKY_DIVER_UNLIMITED = TestAndPresetType
            .get(BenchmarkTestFamily.SKY_DIVER, Preset.UNLIMITED);

    public static final TestAndPresetType SKY_DIVER_CUSTOM = TestAndPresetType
            .get(BenchmarkTestFamily.SKY_DIVER, Preset.CUSTOM);

    public static final TestAndPresetType FARANDOLE_PERFORMANCE = TestAndPresetType
            .get(BenchmarkTestFamily.FARANDOLE, Preset.PERFORMANCE);

    public static final TestAndPresetType FARANDOLE_CUSTOM = TestAndPresetType
            .get(BenchmarkTestFamily.FARANDOLE, Preset.CUSTOM);

    private DmTestConstants() {
    }
}
