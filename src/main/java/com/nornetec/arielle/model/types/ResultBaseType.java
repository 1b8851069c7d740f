/*
 * Lists every kind of benchmark result value, and gives each constant the formatter used to show
 * its value, the formatter used to export it, its result level, the set of subsystems it targets,
 * and how its values are ordered. Each constant is built through one of two constructors. The
 * five-argument form records whether higher values rank first. The four-argument form marks the
 * constant as unsortable. Callers read these settings through getters, and getComparator turns the
 * sort settings into one of two shared ResultComparator instances or null. Two static enum sets
 * mark the constants that may repeat inside one test and those that need a custom preset, and
 * getHumanFriendlyName builds a display label from the constant name.
 */
package com.nornetec.arielle.model.types;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nornetec.arielle.model.types.internal.ResultValueFormatter;
import com.nornetec.arielle.model.types.internal.ResultValueFormatters;
import com.nornetec.arielle.model.util.ODataValue;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

/**
 * Declaration order fixes each constant's ordinal() and the iteration order of values() and of the
 * enum sets below. Inserting a constant in the middle shifts the ordinal of every later one.
 * Arguments are always given as display formatter, export formatter, optional descending flag,
 * level, then target-subsystem set.
 */
public enum ResultBaseType {

    /**
     * UNKNOWN, DEMO and GAME_SCORE pass ImmutableSet.of(), so getScoreTargetSubsystems returns an
     * empty set for them and any loop over their subsystems does nothing.
     */
    UNKNOWN(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.OVERALL, ImmutableSet.of()),
    /**
     * Score constants show values with SCORE_FORMATTER and export them with
     * SCORE_FORMATTER_NO_SPACES. They pass true, so getComparator puts higher values first. Each
     * _FOR_PASS partner keeps the same formatters and subsystems and only swaps the level for its
     * single-pass variant, for example OVERALL becomes TEST_OVERALL_SINGLE_PASS.
     */
    DM_SCORE(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.OVERALL,
            ResultTargetSubsystem.CPU_AND_GPU),
    DM_SCORE_FOR_PASS(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
            ResultLevelType.TEST_OVERALL_SINGLE_PASS, ResultTargetSubsystem.CPU_AND_GPU),
    GRAPHICS_SCORE(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.COMPONENT_TEST,
            ResultTargetSubsystem.GPU_ONLY),
    GRAPHICS_SCORE_FOR_PASS(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
            ResultLevelType.COMPONENT_TEST_SINGLE_PASS, ResultTargetSubsystem.GPU_ONLY),
    PHYSICS_SCORE(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.COMPONENT_TEST,
            ResultTargetSubsystem.CPU_ONLY),
    PHYSICS_SCORE_FOR_PASS(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
            ResultLevelType.COMPONENT_TEST_SINGLE_PASS, ResultTargetSubsystem.CPU_ONLY),
    CPU_SCORE(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.COMPONENT_TEST,
            ResultTargetSubsystem.CPU_ONLY),
    CPU_SCORE_FOR_PASS(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
            ResultLevelType.COMPONENT_TEST_SINGLE_PASS, ResultTargetSubsystem.CPU_ONLY),
    /**
     * PCMARK_FOR_PASS and PCMARK build their subsystem set inline from CPU, GPU and STORAGE
     * instead of using a shared constant. PCMARK_FOR_PASS is also listed in both static sets, so
     * it may repeat within a test and needs a custom preset.
     */
    PCMARK_FOR_PASS(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
            ResultLevelType.TEST_OVERALL_SINGLE_PASS,
            ImmutableSet.of(ResultTargetSubsystem.CPU, ResultTargetSubsystem.GPU, ResultTargetSubsystem.STORAGE)),
    PCMARK(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.OVERALL,
            ImmutableSet.of(ResultTargetSubsystem.CPU, ResultTargetSubsystem.GPU, ResultTargetSubsystem.STORAGE)),
    COMBINED_SCORE(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.COMPONENT_TEST,
            ResultTargetSubsystem.CPU_AND_GPU),
    COMBINED_SCORE_FOR_PASS(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
            ResultLevelType.COMPONENT_TEST_SINGLE_PASS, ResultTargetSubsystem.CPU_AND_GPU),
    /**
     * ImmutableSet keeps insertion order, so iterating the sets of SM2_SCORE and SM3_SCORE yields
     * GPU before CPU.
     */
    SM2_SCORE(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.COMPONENT_TEST,
            ImmutableSet.of(ResultTargetSubsystem.GPU, ResultTargetSubsystem.CPU)),
    SM3_SCORE(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.COMPONENT_TEST,
            ImmutableSet.of(ResultTargetSubsystem.GPU, ResultTargetSubsystem.CPU)),
    /**
     * The GT, CPU and PHYSICS test entries use FPS_FORMATTER for both display and export, sit at
     * TEST_PART level and sort descending. They differ only in their subsystem set, GPU_ONLY or
     * CPU_ONLY.
     */
    GT_1(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_ONLY),
    GT_2(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_ONLY),
    GT_3(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_ONLY),
    GT_4(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_ONLY),
    CPU_TEST(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ResultTargetSubsystem.CPU_ONLY),
    CPU_TEST_1(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ResultTargetSubsystem.CPU_ONLY),
    CPU_TEST_2(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ResultTargetSubsystem.CPU_ONLY),
    PHYSICS_TEST(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ResultTargetSubsystem.CPU_ONLY),
    PHYSICS0_TEST(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ResultTargetSubsystem.CPU_ONLY),
    PHYSICS1_TEST(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ResultTargetSubsystem.CPU_ONLY),
    PHYSICS2_TEST(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ResultTargetSubsystem.CPU_ONLY),
    PHYSICS3_TEST(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ResultTargetSubsystem.CPU_ONLY),
    CPU0_TEST(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ResultTargetSubsystem.CPU_ONLY),
    CPU1_TEST(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ResultTargetSubsystem.CPU_ONLY),
    CPU2_TEST(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ResultTargetSubsystem.CPU_ONLY),
    CPU3_TEST(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ResultTargetSubsystem.CPU_ONLY),
    COMBINED_TEST(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART,
            ResultTargetSubsystem.CPU_AND_GPU),
    /**
     * GAME_SCORE is the only constant using POINTS_FORMATTER. Like DEMO it targets no subsystem.
     */
    DEMO(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ImmutableSet.of()),
    GAME_SCORE(ResultValueFormatters.POINTS_FORMATTER, ResultValueFormatters.POINTS_FORMATTER, true, ResultLevelType.TEST_PART, ImmutableSet.of()),

    /**
     * Each draw-call entry uses one formatter for both outputs. The per-frame entry sits at
     * TEST_PART_COMPLEMENTARY while the per-second entry is TEST_PART. Both are in
     * NOT_UNIQUE_INSIDE_SINGLE_TEST together with FINAL_FPS_SCORE.
     */
    DRAW_CALLS_PER_SECOND_SCORE(ResultValueFormatters.DRAW_CALLS_PER_SECOND_FORMATTER, ResultValueFormatters.DRAW_CALLS_PER_SECOND_FORMATTER, true,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.CPU_AND_GPU),
    DRAW_CALLS_PER_FRAME_SCORE(ResultValueFormatters.DRAW_CALLS_PER_FRAME_FORMATTER, ResultValueFormatters.DRAW_CALLS_PER_FRAME_FORMATTER, true,
            ResultLevelType.TEST_PART_COMPLEMENTARY, ResultTargetSubsystem.CPU_AND_GPU),
    FINAL_FPS_SCORE(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_SECONDARY,
            ResultTargetSubsystem.CPU_AND_GPU),

    /**
     * Suite-level scores share the OVERALL level, score formatters, descending order and the
     * GPU_CPU_STORAGE subsystem set.
     */
    WORK_OVERALL(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.OVERALL,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    HOME_OVERALL(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.OVERALL,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    CREATIVE_OVERALL(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.OVERALL,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    ADOBE_CREATIVE_SUITE_OVERALL(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.OVERALL,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    OFFICE_OVERALL(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.OVERALL,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_OVERALL(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.OVERALL,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    /**
     * This bandwidth result uses BYTES_PER_S_AS_MB_S_FORMATTER for both outputs and the
     * COMPLEMENTARY_OVERALL level, and higher values rank first.
     */
    STORAGE_BANDWIDTH_OVERALL(ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER, ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER, true,
            ResultLevelType.COMPLEMENTARY_OVERALL, ResultTargetSubsystem.GPU_CPU_STORAGE),

    /**
     * The battery entries and BENCHMARK_DURATION go through the four-argument constructor. For
     * them getComparator returns null, so any caller that sorts must handle a missing comparator.
     */
    BATTERY_CHARGE_AT_BEGIN(ResultValueFormatters.PERCENTAGE_FORMATTER, ResultValueFormatters.PERCENTAGE_FORMATTER, ResultLevelType.COMPLEMENTARY,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    BATTERY_CHARGE_AT_END(ResultValueFormatters.PERCENTAGE_FORMATTER, ResultValueFormatters.PERCENTAGE_FORMATTER, ResultLevelType.COMPLEMENTARY,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    BATTERY_CONSUMPTION(ResultValueFormatters.PERCENTAGE_FORMATTER, ResultValueFormatters.PERCENTAGE_FORMATTER, ResultLevelType.COMPLEMENTARY,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    /**
     * BENCHMARK_DURATION shows values with SECONDS_TO_HOUR_MINUTE_SECOND_FORMATTER but exports
     * them with SECONDS_NO_DECIMALS_FORMATTER, so the exported text and the displayed text come
     * from different formatters.
     */
    BENCHMARK_DURATION(ResultValueFormatters.SECONDS_TO_HOUR_MINUTE_SECOND_FORMATTER, ResultValueFormatters.SECONDS_NO_DECIMALS_FORMATTER,
            ResultLevelType.COMPLEMENTARY, ResultTargetSubsystem.GPU_CPU_STORAGE),
    /**
     * ESTIMATED_BATTERY_LIFE has the same two formatters as BENCHMARK_DURATION. It passes true,
     * however, so unlike its neighbours it is sorted, descending, and it sits at OVERALL instead
     * of COMPLEMENTARY.
     */
    ESTIMATED_BATTERY_LIFE(ResultValueFormatters.SECONDS_TO_HOUR_MINUTE_SECOND_FORMATTER, ResultValueFormatters.SECONDS_NO_DECIMALS_FORMATTER, true,
            ResultLevelType.OVERALL, ResultTargetSubsystem.GPU_CPU_STORAGE),

    /**
     * Timed workloads pass false, which selects the ascending comparator, so smaller values come
     * first. For example, 12.5 is placed before 14.0.
     */
    THE_WEB_JUNGLE_PIN(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    THE_WEB_AMAZONIA(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false, ResultLevelType.TEST_PART,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    WRITING(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false, ResultLevelType.TEST_PART,
            ImmutableSet.of(ResultTargetSubsystem.CPU, ResultTargetSubsystem.GPU, ResultTargetSubsystem.STORAGE)),
    VIDEO_TO_GO_720P(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false, ResultLevelType.TEST_PART,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    VIDEO_TO_GO_1080P(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false, ResultLevelType.TEST_PART,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    MUSIC_TO_GO(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false, ResultLevelType.TEST_PART,
            ImmutableSet.of(ResultTargetSubsystem.CPU, ResultTargetSubsystem.GPU, ResultTargetSubsystem.STORAGE)),
    /**
     * CASUAL_GAMING breaks the run of timed entries. It uses FPS_FORMATTER and descending order,
     * so larger values rank first.
     */
    CASUAL_GAMING(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    INTERACTIVE_PHOTO_EDITING(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    BATCH_PHOTO_EDITING(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    BATCH_VIDEO_EDITING1(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    BATCH_VIDEO_EDITING2(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    /**
     * The MAINSTREAM_GAMING entries show values with FPS_FORMATTER but export them with
     * SECONDS_5DEC_FORMATTER, so the same number is written out by a different formatter than the
     * one used on screen.
     */
    MAINSTREAM_GAMING1(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, true, ResultLevelType.TEST_PART,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    MAINSTREAM_GAMING2(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, true, ResultLevelType.TEST_PART,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    VIDEO_CHAT_VIDEO_PLAYBACK1(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    /**
     * Encoding entries use MILLISECONDS_5DEC_FORMATTER and ascending order. The playback entries
     * beside them use FPS_FORMATTER and descending order, so each playback/encoding pair sorts in
     * opposite directions.
     */
    VIDEO_CHAT_VIDEO_ENCODING(ResultValueFormatters.MILLISECONDS_5DEC_FORMATTER, ResultValueFormatters.MILLISECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    VIDEO_GROUP_CHAT_VIDEO_PLAYBACK1(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    VIDEO_GROUP_CHAT_VIDEO_PLAYBACK2(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    VIDEO_GROUP_CHAT_VIDEO_PLAYBACK3(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    VIDEO_GROUP_CHAT_VIDEO_ENCODING(ResultValueFormatters.MILLISECONDS_5DEC_FORMATTER, ResultValueFormatters.MILLISECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    OPENCL_VIDEO_GROUP_CHAT_VIDEO_PLAYBACK1(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    OPENCL_VIDEO_GROUP_CHAT_VIDEO_PLAYBACK2(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    OPENCL_VIDEO_GROUP_CHAT_VIDEO_PLAYBACK3(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    OPENCL_VIDEO_GROUP_CHAT_VIDEO_ENCODING(ResultValueFormatters.MILLISECONDS_5DEC_FORMATTER, ResultValueFormatters.MILLISECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),

    /**
     * These storage workload timings sort ascending with SECONDS_5DEC_FORMATTER at TEST_PART
     * level. Each has a STORAGE_BANDWIDTH_ counterpart below.
     */
    STORAGE_WORLD_OF_WARCRAFT(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_BATTLEFIELD3(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_ADOBE_PHOTOSHOP_LIGHT(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_ADOBE_PHOTOSHOP_HEAVY(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_ADOBE_INDESIGN(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_ADOBE_AFTER_EFFECTS(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_ADOBE_ILLUSTRATOR(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_MICROSOFT_WORD(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_MICROSOFT_EXCEL(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_MICROSOFT_POWER_POINT(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),

    /**
     * Bandwidth counterparts of the storage timings sort descending and sit at
     * TEST_PART_COMPLEMENTARY level. A timing and its bandwidth therefore rank in opposite
     * directions.
     */
    STORAGE_BANDWIDTH_WORLD_OF_WARCRAFT(ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER, ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER, true,
            ResultLevelType.TEST_PART_COMPLEMENTARY, ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_BANDWIDTH_BATTLEFIELD3(ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER, ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER, true,
            ResultLevelType.TEST_PART_COMPLEMENTARY, ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_BANDWIDTH_ADOBE_PHOTOSHOP_LIGHT(ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER, ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER,
            true, ResultLevelType.TEST_PART_COMPLEMENTARY, ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_BANDWIDTH_ADOBE_PHOTOSHOP_HEAVY(ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER, ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER,
            true, ResultLevelType.TEST_PART_COMPLEMENTARY, ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_BANDWIDTH_ADOBE_INDESIGN(ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER, ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER, true,
            ResultLevelType.TEST_PART_COMPLEMENTARY, ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_BANDWIDTH_ADOBE_AFTER_EFFECTS(ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER, ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER,
            true, ResultLevelType.TEST_PART_COMPLEMENTARY, ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_BANDWIDTH_ADOBE_ILLUSTRATOR(ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER, ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER,
            true, ResultLevelType.TEST_PART_COMPLEMENTARY, ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_BANDWIDTH_MICROSOFT_WORD(ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER, ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER, true,
            ResultLevelType.TEST_PART_COMPLEMENTARY, ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_BANDWIDTH_MICROSOFT_EXCEL(ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER, ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER, true,
            ResultLevelType.TEST_PART_COMPLEMENTARY, ResultTargetSubsystem.GPU_CPU_STORAGE),
    STORAGE_BANDWIDTH_MICROSOFT_POWER_POINT(ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER, ResultValueFormatters.BYTES_PER_S_AS_MB_S_FORMATTER,
            true, ResultLevelType.TEST_PART_COMPLEMENTARY, ResultTargetSubsystem.GPU_CPU_STORAGE),

    /**
     * Application workload timings share the same shape: SECONDS_5DEC_FORMATTER for both outputs,
     * ascending order, TEST_PART level and GPU_CPU_STORAGE.
     */
    PHOTOSHOP_LIGHT(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    PHOTOSHOP_HEAVY(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    INDESIGN(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    AFTER_EFFECTS(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    ILLUSTRATOR(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    OFFICE_WORD(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    OFFICE_EXCEL(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    OFFICE_POWER_POINT(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    LIBRE_OFFICE_CALC(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    ADVANCED_PHOTO_EDITING1(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    ADVANCED_PHOTO_EDITING2(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    VIDEO_EDITING4K1(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    VIDEO_EDITING4K2(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    /**
     * The two throughput entries target ResultTargetSubsystem.ALL rather than GPU_CPU_STORAGE, and
     * sit at TEST_SECONDARY with descending order.
     */
    STORAGE_THROUGHPUT(ResultValueFormatters.MB_S_FORMATTER, ResultValueFormatters.MB_S_FORMATTER, true,
            ResultLevelType.TEST_SECONDARY, ResultTargetSubsystem.ALL),
    STORAGE_DATABASE_THROUGHPUT(ResultValueFormatters.TPS_FORMATTER, ResultValueFormatters.TPS_FORMATTER, true,
            ResultLevelType.TEST_SECONDARY, ResultTargetSubsystem.ALL),
    OPENCL_PHOTO_EDITING(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    OPENCL_VIDEO_CHAT_VIDEO_PLAYBACK(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    OPENCL_VIDEO_CHAT_VIDEO_ENCODING(ResultValueFormatters.MILLISECONDS_5DEC_FORMATTER, ResultValueFormatters.MILLISECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    EXPANDED_STORAGE_ADAPTIVITY(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    EXPANDED_STORAGE_CONSISTENCY(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),
    /**
     * TIME and FPS are generic secondary results. Both are in NOT_UNIQUE_INSIDE_SINGLE_TEST, so
     * isUniqueInSingleTest returns false for them.
     */
    TIME(ResultValueFormatters.MILLISECONDS_5DEC_FORMATTER, ResultValueFormatters.MILLISECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_SECONDARY, ResultTargetSubsystem.GPU_CPU_STORAGE),
    FPS(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_SECONDARY,
            ResultTargetSubsystem.GPU_CPU_STORAGE),

    /**
     * SUBTEST_PRIMARY_RESULT is a score-formatted TEST_PART entry. It is also listed as not unique
     * inside a single test.
     */
    SUBTEST_PRIMARY_RESULT(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.GPU_CPU_STORAGE),

    COMPUTER_VISION_SUBSCORE(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
            ResultLevelType.TEST_SECONDARY, ResultTargetSubsystem.GPU_CPU_STORAGE),

    /**
     * SUBTEST_SCORE and its _FOR_PASS partner follow the usual score/single-pass pairing. Both are
     * listed as not unique inside a single test.
     */
    SUBTEST_SCORE(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.COMPONENT_TEST,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    SUBTEST_SCORE_FOR_PASS(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
                ResultLevelType.COMPONENT_TEST_SINGLE_PASS, ResultTargetSubsystem.GPU_CPU_STORAGE),

    /**
     * STRESS_TEST_PASS and STRESS_TEST_LOOP_DONE use SCORE_FORMATTER_NO_SPACES for display as well
     * as export. STRESS_TEST_LOOP_DONE targets ResultTargetSubsystem.NONE.
     */
    STRESS_TEST_PASS(ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
            ResultLevelType.OVERALL, ResultTargetSubsystem.ALL),
    STRESS_TEST_FPS_STABILITY(ResultValueFormatters.STRESS_TEST_PERCENTAGE_1DEC_FORMATTER, ResultValueFormatters.STRESS_TEST_PERCENTAGE_1DEC_FORMATTER,
            true, ResultLevelType.COMPONENT_TEST, ResultTargetSubsystem.GPU_ONLY),
    STRESS_TEST_LOOP_DONE(ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
            ResultLevelType.COMPONENT_TEST, ResultTargetSubsystem.NONE),
    /**
     * The GPU temperature entries use SCORE_FORMATTER for export too, unlike most score-formatted
     * constants, which export with the no-spaces variant.
     */
    STRESS_TEST_GPU_TEMP_AVG_HIGH(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER, true, ResultLevelType.COMPONENT_TEST,
            ResultTargetSubsystem.GPU_ONLY),
    STRESS_TEST_GPU_TEMP_AVG_LOW(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER, true, ResultLevelType.COMPONENT_TEST,
            ResultTargetSubsystem.GPU_ONLY),

    /**
     * IN_DEVELOPMENT is a score-formatted TEST_SECONDARY entry listed in
     * NOT_UNIQUE_INSIDE_SINGLE_TEST.
     */
    IN_DEVELOPMENT(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.TEST_SECONDARY,
            ResultTargetSubsystem.GPU_CPU_STORAGE),

    /**
     * isQuirksHack recognises exactly these two constants by identity. QUIRKS_HACK is an ascending
     * timing that may repeat within a test, while QUIRKS_HACK_OVERALL is a descending OVERALL
     * score treated as unique.
     */
    QUIRKS_HACK_OVERALL(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.OVERALL,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    QUIRKS_HACK(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false, ResultLevelType.TEST_PART,
            ResultTargetSubsystem.GPU_CPU_STORAGE),

    /**
     * The _UNKNOWN_PRESET entries copy the attributes of CPU_TEST_1, CPU_TEST_2, CPU_SCORE,
     * PHYSICS_SCORE and PHYSICS_TEST. They are absent from CUSTOM_PRESET_REQUIRED, so
     * isCustomPresetRequired returns false for them and true for their namesakes.
     */
    CPU_TEST_1_UNKNOWN_PRESET(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ResultTargetSubsystem.CPU_ONLY),
    CPU_TEST_2_UNKNOWN_PRESET(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART, ResultTargetSubsystem.CPU_ONLY),

    CPU_SCORE_UNKNOWN_PRESET(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
            ResultLevelType.COMPONENT_TEST, ResultTargetSubsystem.CPU_ONLY),
    PHYSICS_SCORE_UNKNOWN_PRESET(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
            ResultLevelType.COMPONENT_TEST, ResultTargetSubsystem.CPU_ONLY),
    PHYSICS_TEST_UNKNOWN_PRESET(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.CPU_ONLY),

    /**
     * VRM_SCORE and its single-pass partner are descending scores that target CPU_AND_GPU.
     */
    VRM_SCORE(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
            ResultLevelType.OVERALL, ResultTargetSubsystem.CPU_AND_GPU),
    VRM_SCORE_FOR_PASS(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
            ResultLevelType.TEST_OVERALL_SINGLE_PASS, ResultTargetSubsystem.CPU_AND_GPU),
    /**
     * The VRM sub-scores use VRMARK_PERCENTAGE_2DEC_FORMATTER for both outputs and sort
     * descending.
     */
    VRM_SUB_SCORE(ResultValueFormatters.VRMARK_PERCENTAGE_2DEC_FORMATTER, ResultValueFormatters.VRMARK_PERCENTAGE_2DEC_FORMATTER, true,
            ResultLevelType.COMPONENT_TEST, ResultTargetSubsystem.CPU_AND_GPU),
    VRM_SUB_SCORE_FOR_PASS(ResultValueFormatters.VRMARK_PERCENTAGE_2DEC_FORMATTER, ResultValueFormatters.VRMARK_PERCENTAGE_2DEC_FORMATTER, true,
            ResultLevelType.COMPONENT_TEST_SINGLE_PASS, ResultTargetSubsystem.CPU_AND_GPU),

    /**
     * The VRM_PASSED pair and FRAMES_UNDER_TARGET pass false, so lower values rank first.
     * FRAMES_AT_TARGET passes true, so the under-target and at-target counts sort in opposite
     * directions.
     */
    VRM_PASSED(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, false,
            ResultLevelType.COMPONENT_TEST, ResultTargetSubsystem.CPU_AND_GPU),
    VRM_PASSED_FOR_PASS(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, false,
            ResultLevelType.COMPONENT_TEST_SINGLE_PASS, ResultTargetSubsystem.CPU_AND_GPU),
    /**
     * FPS_AVERAGE uses VRMARK_FPS_2DEC_FORMATTER for both outputs, whereas TARGET_FPS below uses
     * the general FPS_FORMATTER and targets DISPLAY_ONLY.
     */
    FPS_AVERAGE(ResultValueFormatters.VRMARK_FPS_2DEC_FORMATTER, ResultValueFormatters.VRMARK_FPS_2DEC_FORMATTER, true,
            ResultLevelType.COMPONENT_TEST, ResultTargetSubsystem.CPU_AND_GPU),
    FPS_AVERAGE_FOR_PASS(ResultValueFormatters.VRMARK_FPS_2DEC_FORMATTER, ResultValueFormatters.VRMARK_FPS_2DEC_FORMATTER, true,
            ResultLevelType.COMPONENT_TEST_SINGLE_PASS, ResultTargetSubsystem.CPU_AND_GPU),
    TARGET_FPS(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true,
            ResultLevelType.COMPONENT_TEST, ResultTargetSubsystem.DISPLAY_ONLY),
    TARGET_FPS_FOR_PASS(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true,
            ResultLevelType.COMPONENT_TEST_SINGLE_PASS, ResultTargetSubsystem.DISPLAY_ONLY),
    /**
     * FPS_FIDELITY and its _FOR_PASS partner go through the four-argument constructor. They are
     * unsortable and getComparator returns null for them.
     */
    FPS_FIDELITY(ResultValueFormatters.VRMARK_PERCENTAGE_2DEC_FORMATTER, ResultValueFormatters.VRMARK_PERCENTAGE_2DEC_FORMATTER,
            ResultLevelType.COMPONENT_TEST, ResultTargetSubsystem.CPU_AND_GPU),
    FPS_FIDELITY_FOR_PASS(ResultValueFormatters.VRMARK_PERCENTAGE_2DEC_FORMATTER, ResultValueFormatters.VRMARK_PERCENTAGE_2DEC_FORMATTER,
            ResultLevelType.COMPONENT_TEST_SINGLE_PASS, ResultTargetSubsystem.CPU_AND_GPU),
    FRAMES_UNDER_TARGET(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, false,
            ResultLevelType.COMPONENT_TEST, ResultTargetSubsystem.GPU_ONLY),
    FRAMES_UNDER_TARGET_FOR_PASS(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, false,
            ResultLevelType.COMPONENT_TEST_SINGLE_PASS, ResultTargetSubsystem.GPU_ONLY),
    FRAMES_AT_TARGET(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
            ResultLevelType.COMPONENT_TEST, ResultTargetSubsystem.GPU_ONLY),
    FRAMES_AT_TARGET_FOR_PASS(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
            ResultLevelType.COMPONENT_TEST_SINGLE_PASS, ResultTargetSubsystem.GPU_ONLY),

    /**
     * These complementary frame counters use score formatters and descending order at the
     * COMPLEMENTARY level.
     */
    AVERAGE_FPS(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.COMPLEMENTARY,
            ResultTargetSubsystem.CPU_AND_GPU),
    DROPPED_FRAMES(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.COMPLEMENTARY,
            ResultTargetSubsystem.CPU_AND_GPU),
    APP_DROPPED_FRAMES(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.COMPLEMENTARY,
            ResultTargetSubsystem.CPU_AND_GPU),
    COMPOSITOR_DROPPED_FRAMES(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.COMPLEMENTARY,
            ResultTargetSubsystem.CPU_AND_GPU),

    /**
     * In the latency group only the overall score and WEB_SCORE sort descending. Component and raw
     * latencies sort ascending with millisecond or microsecond formatters. Of these, only
     * LATENCY_MILLISECONDS is listed as not unique inside a single test.
     */
    LATENCY_OVERALL_SCORE(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true, ResultLevelType.OVERALL,
            ResultTargetSubsystem.DISPLAY_ONLY),
    LATENCY_OVERALL_SCORE_FOR_PASS(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
            ResultLevelType.TEST_OVERALL_SINGLE_PASS, ResultTargetSubsystem.DISPLAY_ONLY),
    LATENCY_COMPONENT_SCORE(ResultValueFormatters.MILLISECONDS_5DEC_FORMATTER, ResultValueFormatters.MILLISECONDS_5DEC_FORMATTER, false,
            ResultLevelType.COMPONENT_TEST, ResultTargetSubsystem.DISPLAY_ONLY),
    LATENCY_COMPONENT_SCORE_FOR_PASS(ResultValueFormatters.MILLISECONDS_5DEC_FORMATTER, ResultValueFormatters.MILLISECONDS_5DEC_FORMATTER, false,
            ResultLevelType.COMPONENT_TEST_SINGLE_PASS, ResultTargetSubsystem.DISPLAY_ONLY),
    LATENCY_MICROSECONDS(ResultValueFormatters.MICROSECONDS_5DEC_FORMATTER, ResultValueFormatters.MICROSECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.DISPLAY_ONLY),
    LATENCY_MILLISECONDS(ResultValueFormatters.MILLISECONDS_5DEC_FORMATTER, ResultValueFormatters.MILLISECONDS_5DEC_FORMATTER, false,
            ResultLevelType.TEST_PART, ResultTargetSubsystem.DISPLAY_ONLY),
    WEB_SCORE(ResultValueFormatters.SCORE_FORMATTER, ResultValueFormatters.SCORE_FORMATTER_NO_SPACES, true,
            ResultLevelType.TEST_SECONDARY, ResultTargetSubsystem.DISPLAY_ONLY),

    /**
     * TIME_SECONDS and FPS_PART are generic test-part results. TIME_SECONDS may repeat within a
     * test, while FPS_PART is treated as unique.
     */
    TIME_SECONDS(ResultValueFormatters.SECONDS_5DEC_FORMATTER, ResultValueFormatters.SECONDS_5DEC_FORMATTER, false, ResultLevelType.TEST_PART,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    FPS_PART(ResultValueFormatters.FPS_FORMATTER, ResultValueFormatters.FPS_FORMATTER, true, ResultLevelType.TEST_PART,
            ResultTargetSubsystem.GPU_CPU_STORAGE),
    /**
     * This semicolon ends the constant list. It is required because fields and methods follow.
     */
    ;

    /**
     * Formatter returned by getFormatter for displaying a value. It is checked non-null at
     * construction.
     */
    private final ResultValueFormatter valueFormatter;
    /**
     * Formatter returned by getExportFormatter. For many constants it is the same formatter as
     * valueFormatter, but for score, duration and MAINSTREAM_GAMING entries it differs.
     */
    private final ResultValueFormatter exportFormatter;
    /**
     * Both getScoreLevel and getResultLevelType return this same field.
     */
    private final ResultLevelType resultLevelType;
    /**
     * Despite the singular name this holds a set, which can be empty, as for UNKNOWN, DEMO and
     * GAME_SCORE.
     */
    private final ImmutableSet<ResultTargetSubsystem> resultTargetSubsystem;
    /**
     * Should the results be sorted in ascending or descending order?
     */
    private final boolean descendingOrder;
    /**
     * This is true only for constants built with the four-argument constructor. In getComparator
     * it takes precedence over descendingOrder, which is always false in that case.
     */
    private final boolean noSorting;

    // Result types not unique inside a single test without special data about part of the test.
    private static final ImmutableSet<ResultBaseType> NOT_UNIQUE_INSIDE_SINGLE_TEST = Sets.immutableEnumSet(
            FPS,
            IN_DEVELOPMENT,
            PCMARK_FOR_PASS,
            QUIRKS_HACK,
            DRAW_CALLS_PER_FRAME_SCORE,
            DRAW_CALLS_PER_SECOND_SCORE,
            FINAL_FPS_SCORE,
            TIME,
            SUBTEST_PRIMARY_RESULT,
            SUBTEST_SCORE,
            SUBTEST_SCORE_FOR_PASS,
            LATENCY_MILLISECONDS,
            TIME_SECONDS);

    /**
     * Membership is listed explicitly and is not derived from level or subsystem, so a newly added
     * constant reports false from isCustomPresetRequired until it is added here.
     */
    private static final ImmutableSet<ResultBaseType> CUSTOM_PRESET_REQUIRED = Sets
            .immutableEnumSet(
                    DM_SCORE,
                    DM_SCORE_FOR_PASS,
                    GRAPHICS_SCORE,
                    GRAPHICS_SCORE_FOR_PASS,
                    PHYSICS_SCORE,
                    PHYSICS_SCORE_FOR_PASS,
                    CPU_SCORE,
                    CPU_SCORE_FOR_PASS,
                    PCMARK_FOR_PASS,
                    PCMARK,
                    COMBINED_SCORE,
                    SM2_SCORE,
                    SM3_SCORE,
                    GT_1,
                    GT_2,
                    GT_3,
                    GT_4,
                    CPU_TEST,
                    CPU_TEST_1,
                    CPU_TEST_2,
                    PHYSICS_TEST,
                    PHYSICS0_TEST,
                    PHYSICS1_TEST,
                    PHYSICS2_TEST,
                    PHYSICS3_TEST,
                    CPU0_TEST,
                    CPU1_TEST,
                    CPU2_TEST,
                    CPU3_TEST,
                    COMBINED_TEST,
                    DEMO,
                    GAME_SCORE,
                    WORK_OVERALL,
                    HOME_OVERALL,
                    CREATIVE_OVERALL,
                    ADOBE_CREATIVE_SUITE_OVERALL,
                    OFFICE_OVERALL,
                    STORAGE_OVERALL,
                    STORAGE_BANDWIDTH_OVERALL,
                    DRAW_CALLS_PER_SECOND_SCORE,
                    FINAL_FPS_SCORE,
                    ESTIMATED_BATTERY_LIFE);

    /**
     * These two comparators are shared by all constants. They are initialised after the constants
     * during class loading, so the constructors must not touch them, but getComparator runs later
     * and sees them set. The flag passed is the ascending flag, so false yields descending order.
     */
    private static final ResultComparator ASCENDING_ORDER_COMPARATOR = new ResultComparator(true);
    private static final ResultComparator DESCENDING_ORDER_COMPARATOR = new ResultComparator(false);

    /**
     * This five-argument constructor records the sort direction and leaves sorting enabled. Any
     * null argument makes checkNotNull throw during enum initialisation, which surfaces as an
     * ExceptionInInitializerError and leaves the whole enum unusable.
     */
    private ResultBaseType(ResultValueFormatter valueFormatter, ResultValueFormatter exportFormatter,
            boolean descendingOrder, ResultLevelType scoreLevel, ImmutableSet<ResultTargetSubsystem> resultTargetSubsystem) {
        Preconditions.checkNotNull(valueFormatter);
        Preconditions.checkNotNull(exportFormatter);
        Preconditions.checkNotNull(scoreLevel);
        Preconditions.checkNotNull(resultTargetSubsystem);
        this.valueFormatter = valueFormatter;
        this.exportFormatter = exportFormatter;
        this.resultLevelType = scoreLevel;
        this.resultTargetSubsystem = resultTargetSubsystem;
        this.descendingOrder = descendingOrder;
        this.noSorting = false;
    }

    /**
     * This four-argument constructor builds an unsortable constant. It sets noSorting so that
     * getComparator returns null, and fixes descendingOrder at false because no order is given.
     */
    private ResultBaseType(ResultValueFormatter valueFormatter, ResultValueFormatter exportFormatter, ResultLevelType scoreLevel,
                           ImmutableSet<ResultTargetSubsystem> resultTargetSubsystem) {
        Preconditions.checkNotNull(valueFormatter);
        Preconditions.checkNotNull(exportFormatter);
        Preconditions.checkNotNull(scoreLevel);
        Preconditions.checkNotNull(resultTargetSubsystem);
        this.valueFormatter = valueFormatter;
        this.exportFormatter = exportFormatter;
        this.resultLevelType = scoreLevel;
        this.resultTargetSubsystem = resultTargetSubsystem;
        this.descendingOrder = false;
        this.noSorting = true;
    }

    /**
     * Returns the stored immutable set directly, so callers cannot modify it. An empty set means
     * the result targets no subsystem.
     */
    public ImmutableSet<ResultTargetSubsystem> getScoreTargetSubsystems() {
        return resultTargetSubsystem;
    }

    /**
     * This returns the same value as getResultLevelType. The two names are interchangeable.
     */
    public ResultLevelType getScoreLevel() {
        return resultLevelType;
    }

    /**
     * A constant counts as unique unless it is listed in NOT_UNIQUE_INSIDE_SINGLE_TEST, so newly
     * added constants default to unique.
     */
    public boolean isUniqueInSingleTest() {
        return !NOT_UNIQUE_INSIDE_SINGLE_TEST.contains(this);
    }

    /**
     * Returns the display formatter, which is never null because the constructors check it.
     */
    public ResultValueFormatter getFormatter() {
        return valueFormatter;
    }

    /**
     * Returns the export formatter, which is never null. It can be the same formatter as
     * getFormatter.
     */
    public ResultValueFormatter getExportFormatter() {
        return exportFormatter;
    }

    /**
     * This returns the same field as getScoreLevel.
     */
    public ResultLevelType getResultLevelType() {
        return resultLevelType;
    }

    /**
     * This is an identity comparison. It is enough because each enum constant is a single
     * instance.
     */
    public boolean isQuirksHack() {
        return this == QUIRKS_HACK || this == QUIRKS_HACK_OVERALL;
    }

    /**
     * The result has three possible outcomes. Unsortable constants get null. Descending ones get
     * the comparator that calls o2.compareTo(o1), so for example 900 comes before 750. The rest
     * get the comparator that calls o1.compareTo(o2). The shared instances are raw-typed, so the
     * Comparator<Number> return type is an unchecked view. Both values being compared must be of a
     * mutually comparable class, such as two Doubles. An Integer compared with a Double, or a null
     * value, makes compareTo throw.
     */
    public Comparator<Number> getComparator() {
        if (noSorting)
            return null;
        else if (descendingOrder)
            return DESCENDING_ORDER_COMPARATOR;
        else
            return ASCENDING_ORDER_COMPARATOR;
    }

    /**
     * This is a constant-time lookup in an enum set, which holds true only for the constants
     * listed in CUSTOM_PRESET_REQUIRED.
     */
    public boolean isCustomPresetRequired() {
        return CUSTOM_PRESET_REQUIRED.contains(this);
    }

    /**
     * Jackson skips this getter when serialising, so the label is not written as a JSON property.
     */
    @JsonIgnore
    @ODataValue
    public String getHumanFriendlyName() {
        // The label is built from name(), not toString(), so overriding toString would not change
        // it.
        StringBuilder buffer = new StringBuilder();
        // Splitting on underscores turns each name segment into one word. For example,
        // VIDEO_EDITING4K1 becomes Video Editing4k1 and CPU0_TEST becomes Cpu0 Test.
        for (String string : this.name().split("_")) {
            // A space is added before every word except the first, checked by whether anything has
            // been written yet.
            if (0 < buffer.length()) {
                buffer.append(' ');
            }
            // This guards against empty segments, which would come from consecutive underscores.
            // Such a segment adds only the separating space.
            if (0 < string.length()) {
                // Locale.ENGLISH keeps the case mapping independent of the default locale. For
                // example, under a Turkish locale a lowercase i would otherwise become a dotted
                // capital I.
                buffer.append(string.substring(0, 1).toUpperCase(Locale.ENGLISH));
            }
            // The rest of each segment is lowercased, so acronyms lose their capitals. For
            // example, DM_SCORE becomes Dm Score.
            if (1 < string.length()) {
                buffer.append(string.substring(1).toLowerCase(Locale.ENGLISH));
            }
        }
        // For a single-segment name such as FPS the result is Fps.
        return buffer.toString();
    }

    /**
     * This generic comparator is used raw by the shared constants above. Because it implements
     * Serializable, it does not stop a serialisable object that holds it from being serialised.
     */
    static class ResultComparator<T extends Comparable<T>> implements Comparator<T>, Serializable {
        /**
         * If true, natural order is used. If false, the order is reversed by swapping the
         * operands.
         */
        private final boolean ascendingOrder;

        /**
         * Set once at construction and never changed, so a single instance can be shared by every
         * caller.
         */
        public ResultComparator(boolean ascendingOrder) {
            this.ascendingOrder = ascendingOrder;
        }

        /**
         * It delegates to compareTo on the arguments themselves, so a null argument makes the call
         * throw.
         */
        @Override
        public int compare(T o1, T o2) {
            // Reversing by swapping operands instead of negating the result avoids the overflow
            // that negating Integer.MIN_VALUE would cause.
            if (ascendingOrder)
                return o1.compareTo(o2);
            else
                return o2.compareTo(o1);
        }
    }

}
