/*
 * Defines the fixed catalogue of setting keys, each pairing a lookup string with a
 * SettingClassifier. Constants built without an explicit string derive it from their own constant
 * name, and constants without an explicit classifier get CONSTANT_FOR_WORKLOAD. Incoming keys are
 * resolved either by that lookup string through get or by the Java constant name through
 * getByConstantName. Both scan the constants in declaration order, return the first match, and
 * fall back to UNKNOWN instead of throwing, so callers never receive null.
 */
package com.nornetec.arielle.model.types;

import com.nornetec.arielle.model.structure.SettingClassifier;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declaration order matters because get returns the first constant whose string matches, so moving
 * a constant above another with the same string changes which one a lookup yields.
 */
public enum SettingType {
    /**
     * These twenty constants use short strings "id1" to "id20" rather than their lower-cased
     * constant names, so get("in_development_1") resolves to UNKNOWN, not IN_DEVELOPMENT_1.
     */
    IN_DEVELOPMENT_1("id1"),
    IN_DEVELOPMENT_2("id2"),
    IN_DEVELOPMENT_3("id3"),
    IN_DEVELOPMENT_4("id4"),
    IN_DEVELOPMENT_5("id5"),
    IN_DEVELOPMENT_6("id6"),
    IN_DEVELOPMENT_7("id7"),
    IN_DEVELOPMENT_8("id8"),
    IN_DEVELOPMENT_9("id9"),
    IN_DEVELOPMENT_10("id10"),
    IN_DEVELOPMENT_11("id11"),
    IN_DEVELOPMENT_12("id12"),
    IN_DEVELOPMENT_13("id13"),
    IN_DEVELOPMENT_14("id14"),
    IN_DEVELOPMENT_15("id15"),
    IN_DEVELOPMENT_16("id16"),
    IN_DEVELOPMENT_17("id17"),
    IN_DEVELOPMENT_18("id18"),
    IN_DEVELOPMENT_19("id19"),
    IN_DEVELOPMENT_20("id20"),
    LAUNCH_BINARY("launch_binary"),
    LAUNCH_BINARY_X64("launch_binary_x64"),
    LAUNCH_BINARY_X86("launch_binary_x86"),
    // Custom Frame Output settings
    ENABLE_FRAME_OUTPUT("enable_frame_output", SettingClassifier.BDP_FEATURE),
    FRAME_OUTPUT_FILE_NAME("frame_output_file_name", SettingClassifier.BDP_FEATURE),
    FRAME_OUTPUT_SEQUENCE_BEGIN("frame_output_sequence_begin", SettingClassifier.BDP_FEATURE),
    FRAME_OUTPUT_SEQUENCE_END("frame_output_sequence_end", SettingClassifier.BDP_FEATURE),
    // Custom Frame Output modes
    MODE_SINGLE_FRAME("mode_single_frame", SettingClassifier.BDP_FEATURE),
    SINGLE_FRAME_STEP("single_frame_step", SettingClassifier.BDP_FEATURE),
    MODE_FRAME_SEQUENCE("mode_frame_sequence", SettingClassifier.BDP_FEATURE),
    // Paths
    CONFIG_PATH("config_path"),
    UX_DAT_PATH("ux_dat_path"),
    RELATIVE_DAT_FOLDER("relative_dat_folder"),
    RELATIVE_DAT_PATH("relative_dat_path"),
    ENABLE_AUDIO("enable_audio"),
    /**
     * Empty parentheses select the no-argument constructor, so the key becomes the lower-cased
     * constant name "audio_file_path", exactly as for the bare constants further down.
     */
    AUDIO_FILE_PATH(),
    SURFACE_SHADOW_SAMPLE_COUNT("surface_shadow_sample_count"),
    MAX_SHADOW_MAP_SIZE("max_shadow_map_size"),
    VOLUMETRIC_SAMPLE_COUNT("volumetric_sample_count"),
    SET_NAME("set_name"),
    WORKLOAD_NAME("workload_name"),
    RESULT_ID("result_id"),
    DEBUG_API("debug_api"),
    UNKNOWN("unknown"),
    WINDOW_MESSAGE_ID("window_message_id"),
    BINARY("binary"),
    ARCHIVE("archive"),
    SOURCE("source"),
    SOURCE_URL("source_url"),
    WINDOW_TITLE("window_title"),
    SCORING_MODE("scoring_mode"),
    DATA_DIRECTORY("data_directory"),
    SOURCE_FILE("source_file"),
    DESTINATION_FILE("destination_file"),
    SAVED_DESTINATION_FILE("saved_destination_file"),
    WINDOW_X_SIZE("window_x_size"),
    WINDOW_Y_SIZE("window_y_size"),
    WINDOW_X_POSITION("window_x_position"),
    WINDOW_Y_POSITION("window_y_position"),
    WINDOW_X_GAP("window_x_gap"),
    WINDOW_Y_GAP("window_y_gap"),
    WINDOW_X_SIZE_INCREMENT("window_x_size_increment"),
    WINDOW_Y_SIZE_INCREMENT("window_y_size_increment"),
    WINDOW_SIZE_INCREMENT_STEPS("window_size_increment_steps"),
    PAUSE_BETWEEN_BENCHMARK_STEPS("pause_between_benchmark_steps"),
    COPY_PASTE_START_BLOCK("copy_paste_start_block"),
    COPY_PASTE_NUM_BLOCKS("copy_paste_num_blocks"),
    COPY_PASTE_TARGET_BLOCK("copy_paste_target_block"),
    CUT_PASTE_START_BLOCK("cut_paste_start_block"),
    CUT_PASTE_NUM_BLOCKS("cut_paste_num_blocks"),
    CUT_PASTE_TARGET_BLOCK("cut_paste_target_block"),
    TEXT_TO_TYPE("text_to_type"),
    TEXT_TYPING_TARGET_BLOCK("text_typing_target_block"),
    TEXT_TYPING_KEYSTROKE_DELAY("text_typing_keystroke_delay"),
    TEXT_TYPING_GO_TO_POSITION("text_typing_go_to_position"),
    ADD_IMAGES_TARGET_BLOCK("add_images_target_block"),
    ADDED_IMAGE_NAME_PREFIX("added_image_name_prefix"),
    ADDED_IMAGE_NAME_SUFFIX("added_image_name_suffix"),
    ADDED_IMAGE_COUNT("added_image_count"),
    ADD_IMAGES_GO_TO_POSITION("add_images_go_to_position"),

    // Platform Specific Workload Binary
    BINARY_X64("binary:windowsvistax64:windows7x64:windows8x64:futurex64"),

    MMCSS_TASK("mmcss_task"),
    ACTION("action"),
    IMAGE_NAME_PREFIX("image_name_prefix"),
    IMAGE_COUNT("image_count"),
    IMAGE_NAME_SUFFIX("image_name_suffix"),
    MAX_PARALLELISM("max_parallelism"),
    ENABLED("enabled"),
    CONFIG("config"),
    DESTINATION("destination"),
    BASE_BINARY_PATH("base_binary_path"),
    BASE_DATA_PATH("base_data_path"),
    BASE_TEMP_PATH("base_temp_path"),
    BASE_LOG_PATH("base_log_path"),
    LOG_PATH,
    DEFAULT_SAVE_PATH("default_save_path"),
    STORAGE_PATH("storage_path"),
    SYSTEM_STORAGE_PATH("system_storage_path"),
    PLATFORM("platform"),
    ENABLE_DUMP("enable_dump"),
    LEAVE_TEMP_FILES("leave_temp_files"),
    ENABLE_STORAGE_MARKER("enable_storage_marker"),
    STORAGE_RANDOM_DATA("storage_random_data"),
    ENABLE_HARDWARE_MFTS("enable_hardware_mfts"),
    OPENCL_11_DEVICE("opencl_11_device"),
    OPENCL_12_DEVICE("opencl_12_device"),
    PRE_BENCHMARK_COMMAND_BINARY("pre_benchmark_command_binary"),
    PRE_BENCHMARK_COMMAND_ARGUMENTS("pre_benchmark_command_arguments"),
    POST_BENCHMARK_COMMAND_BINARY("post_benchmark_command_binary"),
    POST_BENCHMARK_COMMAND_ARGUMENTS("post_benchmark_command_arguments"),
    PRE_PASS_COMMAND_BINARY("pre_pass_command_binary"),
    PRE_PASS_COMMAND_ARGUMENTS("pre_pass_command_arguments"),
    PRE_INIT_COMMAND_BINARY("pre_init_command_binary"),
    PRE_INIT_COMMAND_ARGUMENTS("pre_init_command_arguments"),
    PRE_WORK_COMMAND_BINARY("pre_work_command_binary"),
    PRE_WORK_COMMAND_ARGUMENTS("pre_work_command_arguments"),
    POST_WORK_COMMAND_BINARY("post_work_command_binary"),
    POST_WORK_COMMAND_ARGUMENTS("post_work_command_arguments"),
    WORKLOAD_WRAPPER_BINARY("workload_wrapper_binary"),
    WORKLOAD_WRAPPER_ARGUMENTS("workload_wrapper_arguments"),
    STORAGE_TECH("storage_tech"),
    REPEAT_COUNT("repeat_count"),
    DEBUG_SLEEP("debug_sleep"),
    STORAGE_IDLE_COMPRESSION("storage_idle_compression"),
    WINDOW_LOCK("window_lock"),
    PRE_WORK_SLEEP("pre_work_sleep"),
    RUN_TIME("run_time"),
    RUN_MODE("run_mode"),
    COMPUTE_MODE("compute_mode"),
    BENCHMARK_RUN_ID("benchmark_run_id"),
    INSTALL_ID("install_id"),
    VERBOSE_LOG("verbose_log"),
    BUFFERED_LOG("buffered_log"),
    WORKLOAD_FILE_LOG("workload_file_log"),
    ENABLE_SYSTEMINFO_COLLECT("enable_systeminfo_collect"),
    ENABLE_SYSTEMINFO_MONITOR("enable_systeminfo_monitor"),
    /**
     * Matching in get is case-sensitive, so this key resolves only as
     * "systemInfo_monitor_interval"; the all-lower-case spelling yields UNKNOWN.
     */
    SYSTEMINFO_MONITOR_INTERVAL("systemInfo_monitor_interval"),
    SIMULATE_BATTERY("simulate_battery"),
    INITIAL_BATTERY_CHARGE("initial_battery_charge"),
    TARGET_BATTERY_CHARGE("target_battery_charge"),
    ENABLE_CACHE_FLUSH("enable_cache_flush"),
    CACHE_FLUSH_COMMAND_BINARY("cache_flush_command_binary"),
    CACHE_FLUSH_COMMAND_ARGUMENTS("cache_flush_command_arguments"),
    ENABLE_HPET("enable_hpet"),
    WRITE_SET_XML_PATH("write_set_xml_path"),
    WRITE_BENCHMARK_RUN_XML_PATH("write_benchmark_run_xml_path"),
    LICENSE_KEY("license_key"),
    /**
     * Deprecated constants are still part of values(), so get and getByConstantName keep resolving
     * their keys.
     */
    @Deprecated DATA_FILE_PATH_1("data_file_path_1"),
    @Deprecated DATA_FILE_PATH_2("data_file_path_2"),
    DATA_ROOT_PATH("data_root_path"),
    CONFIG_XML_PATH("config_xml_path"),
    BLOOM("bloom"),
    BLOOM_QUALITY("bloom_quality"),
    DEPTH_FOG("depth_fog"),
    MOTION_BLUR("motion_blur"),
    TRILINEAR_FILTERING("trilinear_filtering"),
    QUALITY_TEXTURES("quality_textures"),
    QUALITY_POST_PROCESSING("quality_post_processing"),
    CULLING_ENABLED("culling_enabled"),
    DRAWING_ENABLED("drawing_enabled"),
    FORCE_SINGLE_THREAD("force_single_thread"),
    FORCE_SINGLE_THREADED("force_single_threaded"),
    /**
     * This constant alone carries SettingClassifier.DEPENDS_ON_HW_INTERNAL; every other explicit
     * classifier in the list is BDP_FEATURE.
     */
    THREAD_COUNT("thread_count", SettingClassifier.DEPENDS_ON_HW_INTERNAL),
    DISABLE_LOADING_SCREEN("disable_loading_screen"),
    FRAME_OUTPUT_FIXED_FPS("frame_output_fixed_fps"),
    DISABLE_PARTICLES("disable_particles"),
    DISABLE_FRUSTUM_LIGHT_SHADERS("disable_frustum_light_shaders"),
    GLES_VERSION("gles_version"),
    VALIDATE_RESULT_ONLINE("validate_result_online"),
    VIEW_RESULT_ONLINE("view_result_online"),
    HIDE_RESULT_ONLINE("hide_result_online"),
    SCAN_SYSTEM_INFO("scan_system_info"),
    HARDWARE_MONITORING("hardware_monitoring"),
    SCALINGMODE("scalingmode"),
    OUTPUT_RESOLUTION("output_resolution"),
    SHOW_DEMO("show_demo"),
    LANGUAGE("language"),
    DEVELOPER_FEATURELEVELINDEX("developer_featurelevelindex"),
    DEVELOPER_SHOWRESULTSASXML("developer_showresultsasxml"),
    DEVELOPER_RENDERMODE("developer_rendermode"),
    CPU_CONFIG_PATH("cpu_config_path"),
    LOOP_BMRUN_FIXED_PASSES("loop_bmrun_fixed_passes"),
    LOOP_BMRUN_INDEFINITELY("loop_bmrun_indefinitely"),
    @Deprecated LOOPING("looping"),
    LOOP("loop"),
    LOOP_COUNT("loop_count"),
    WATERMARK("watermark"),
    RENDERING_RESOLUTION_WIDTH("rendering_resolution_width"),
    /**
     * ANTIALIASING_MODE and ANTI_ALIASING_MODE share the string "anti_aliasing_mode"; because this
     * one is declared first, get("anti_aliasing_mode") always returns ANTIALIASING_MODE, and
     * ANTI_ALIASING_MODE is reachable only by reference or through
     * getByConstantName("ANTI_ALIASING_MODE").
     */
    ANTIALIASING_MODE("anti_aliasing_mode"),
    ANTI_ALIASING_MODE("anti_aliasing_mode"),
    MSAA_SAMPLE_COUNT("msaa_sample_count"),
    TESSELLATION_DETAIL("tessellation_detail"),
    MAX_TESSELLATION_FACTOR("max_tessellation_factor"),
    VOLUMETRIC_ILLUMINATION_QUALITY("volumetric_illumination_quality"),
    PARTICLE_ILLUMINATION_QUALITY("particle_illumination_quality"),
    AMBIENT_OCCLUSION_QUALITY("ambient_occlusion_quality"),
    DEPTH_OF_FIELD_QUALITY("depth_of_field_quality"),
    COLOR_SATURATION("color_saturation"),
    ENABLE_PREDEPTH("enable_predepth"),
    ALLOW_FAIL("allow_fail"),
    PRESET("preset"),
    LOADING_SCREEN_ENABLED("loading_screen_enabled"),
    EGL_MSAA("egl_msaa"),
    EGL_COLOR_BPP("egl_color_bpp"),
    EGL_DEPTH_BPP("egl_depth_bpp"),
    FIRST_FRAME("first_frame"),
    FRAME_COUNT("frame_count"),
    OFFSCREEN_MODE("offscreen_mode"),
    ENABLE_FIXED_FPS("enable_fixed_fps"),
    FIXED_FPS("fixed_fps"),
    IMAGE_DUMP_PATH("image_dump_path"),
    FPS_LOG_INTERVAL("fps_log_interval"),
    IMAGE_DUMP_TIMES("image_dump_times"),
    SPEED_RUN("speed_run"),
    TIMELINE_FIXED_FPS("timeline_fixed_fps"),
    BATTERY_TEST_RELATIVE_LEVEL("battery_test_relative_level"),
    BATTERY_TEST_START_LEVEL("battery_test_start_level"),
    BATTERY_TEST_STOP_LEVEL("battery_test_stop_level"),
    DXGI_ADAPTER_LUID("dxgi_adapter_luid"),
    EDITION("edition"),
    FIXED_TIMESTEP("fixed_timestep"),
    LOADING_SCREEN_DISABLED("loading_screen_disabled"),
    SCALING_MODE("scaling_mode"),
    ENABLE_FPS_GRAPH("enable_fps_graph"),
    SYSTEMINFO_ID("systeminfo_id"),
    TEXTURE_QUALITY("texture_quality"),
    GLOBAL_TESSELLATION_FACTOR("global_tessellation_factor"),
    DISABLE_PCF("disable_pcf"),
    DISABLE_CPU_PHYSICS("disable_cpu_physics"),
    USE_ONLY_IMMEDIATE_CONTEXT("use_only_immediate_context"),
    SWAPCHAIN_WIDTH("swapchain_width"),
    SWAPCHAIN_HEIGHT("swapchain_height"),
    @Deprecated SHOW_ERROR_DIALOG("show_error_dialog"),
    ROBUST_RUN("robust_run"),
    RESOURCE_DIRECTORY("resource_directory"),
    SAVE_LOGCAT_LOG_IN_RESULT("save_logcat_log_in_result"),
    PROGRESS_SCREEN_DELAY_MS("progress_screen_delay_ms"),
    FPS_RESULT_TYPE("fps_result_type"),
    WORKLOAD_RESOURCE_ROOT("workload_resource_root"),
    DLC_NAME("dlc_name"),
    RESOURCE_DLC_NAME("resource_dlc_name"),
    WORKLOAD_DLC_NAME("workload_dlc_name"),
    WORKLOAD_PROGRESS_START("workload_progress_start"),
    WORKLOAD_PROGRESS_END("workload_progress_end"),
    UI_SETTING_SCREEN_RESOLUTION("ui_setting_screen_resolution"),
    SCREEN_WIDTH("screen_width"),
    SCREEN_HEIGHT("screen_height"),
    DATA_FOLDER("data_folder"),
    ENABLE_WINDOW_MODE("enable_window_mode"),
    /**
     * Shares "use_refrast" with USE_REFRAST declared later, so get("use_refrast") returns this
     * constant.
     */
    USE_REFERENCE_RASTERIZER("use_refrast"),
    DEBUG_D3D("debug_d3d"),
    ENABLE_DEBUG_LOG("enable_debug_log"),
    ENABLE_CACHE_SHADERS("enable_cache_shaders"),
    GPU_COUNT("gpu_count"),
    ENABLE_VERTICAL_SYNC("enable_vertical_sync"),
    ENABLE_TRIPLE_BUFFERING("enable_triple_buffering"),
    ENABLE_WIREFRAME("enable_wireframe"),
    DRAW_LOADING_SCREEN("draw_loading_screen"),
    RENDER_MODE("render_mode"),
    TEXTURE_FILTERING_MODE("texture_filtering_mode"),
    MAX_AF_ANISOTROPY("max_af_anisotropy"),
    AMBIENT_OCCLUSION_DIRECTION_COUNT("ambient_occlusion_direction_count"),
    AMBIENT_OCCLUSION_STEP_COUNT("ambient_occlusion_step_count"),
    MONITORING_DATA_FOLDER("monitoring_data_folder"),
    FORCE_LDR_LIGHTING("force_ldr_lighting"),
    INITIAL_SCENE_LOADING_BADGE_PATH("initial_scene_loading_badge_path"),
    LOADING_BADGE_PATH("loading_badge_path"),
    LOADING_SCREEN_BADGE_PATH("loading_screen_badge_path"),
    ONLY_CHECK_SETUP("only_check_setup"),
    SAVE_RAW_DATA("save_raw_data"),
    SCOPE("scope"),
    SERIAL("serial"),
    RENDERER("renderer"),
    ENGINE,
    /**
     * Like RESULT_SUFFIX below, this key is camelCase, so a lookup for "desktop_mode" or
     * "desktopmode" falls through to UNKNOWN.
     */
    DESKTOP_MODE("desktopMode"),
    DEVICE_API("device_api"),
    DEVICE_NAME("device_name"),
    DEVICE_FIRMWARE_VERSION("device_firmware_version"),
    DEVICE_MANUFACTURER_NAME("device_manufacturer_name"),
    DEVICE_MODEL_NUMBER("device_model_number"),
    DEVICE_OUTPUT_TYPE("device_output_type"),
    DEVICE_VENDOR_ID("device_vendor_id"),
    DEVICE_REFRESH_RATE("device_refresh_rate"),
    REFRESH_RATE("refresh_rate"),
    WORKLOAD("workload"),
    RESULT_SUFFIX("resultSuffix"),
    FRAME_SEQUENCE_BEGIN("frame_sequence_begin"),
    FRAME_SEQUENCE_END("frame_sequence_end"),
    /**
     * Because USE_REFERENCE_RASTERIZER earlier holds the same string, get never returns this
     * constant; only getByConstantName("USE_REFRAST") or a direct reference does.
     */
    USE_REFRAST("use_refrast"),
    /**
     * From here on constants take the no-argument constructor, so each key is its constant name in
     * lower case, for example MAX_GPU_COUNT becomes "max_gpu_count" and IS_HASWELL_DEVICE becomes
     * "is_haswell_device".
     */
    MAX_GPU_COUNT,
    TEST_ID,
    LOADING_SCREEN_PATH,
    DISABLE_EXPLICIT_RESOURCE_HEAPS,
    IS_DEBUG_LOG_ENABLED,
    IS_WINDOWED,
    IS_BORDERLESS,
    RENDERING_RESOLUTION,
    VR_RENDERING_RESOLUTION,
    SWAPCHAIN_RESOLUTION,
    ENABLE_VSYNC,
    USE_TRIPLE_BUFFERING,
    IS_LOOPING_ENABLED,
    IS_AUDIO_ENABLED,
    IS_FRAME_OUTPUT_ENABLED,
    OUTPUT_FILE_PATH,
    USE_WARP,
    IS_SHADER_CACHE_ENABLED,
    IS_PSO_CACHE_ENABLED,
    IS_MULTI_THREADED_SHADER_AND_PSO_COMPILATION_ENABLED,
    IS_GRAPHICS_API_DEBUG_LAYER_ENABLED,
    DISABLE_COMMAND_SUBMISSION,
    DISABLE_ASYNC_COMPUTE,
    DIRECTX_FEATURE_LEVEL,
    TESSELLATION_FACTOR_SCALE,
    IS_WIREFRAME_ENABLED,
    RUN_ALL_PERFORMANCE_SECTIONS,
    ENABLE_FORCED_PERFORMANCE_SECTION,
    FORCED_PERFORMANCE_SECTION,
    DEBUG_LOG_PATH,
    VR,
    VR_DEBUG,
    VR_BENCHMARK_MODE,
    FORCE_OPEN_VR_API,
    LATENCY,
    OFFSCREEN,
    HIDDEN_AREA_MESH,
    IS_SCENE_AUDIO_ENABLED,
    NO_CPU,
    FORCE_FORWARD,
    FORCE_IMMEDIATE,
    HMD_ALLOW_RUN,
    LOG_FILENAME,
    EXTRACT_DATA_ARCHIVE,
    OPEN_DATA_ARCHIVE,
    EXECUTABLE_DIRECTORY,
    WORKING_DIRECTORY_BASE,
    LEAVE_FILES,
    SOURCE_DOCUMENT,
    DESTINATION_DOCUMENT,
    SAVED_DOCUMENT,
    WAIT_BETWEEN_WORKLOADS,
    INTERNAL_GPU_DX12_MEMORY_MB,
    DESKTOP_WIDTH,
    DESKTOP_HEIGHT,
    IS_HASWELL_DEVICE;

    /**
     * Enum constructors may not read non-constant static fields, so this logger is usable only
     * from the static lookup methods; it is initialised after all constants exist.
     */
    private static final Logger log = LoggerFactory.getLogger(SettingType.class);
    /**
     * Static fields of an enum initialise after its constants, so referring to the five constants
     * here is valid; the Guava ImmutableSet keeps them in the listed order and rejects any later
     * modification.
     */
    public static final ImmutableSet<SettingType> MUTABLE_TIME_SPY_CPU_SETTINGS = ImmutableSet.of(
            IS_DEBUG_LOG_ENABLED,
            IS_WINDOWED,
            IS_BORDERLESS,
            LOOP,
            SCALING_MODE
    );

    /**
     * Returns the lookup key, which differs from name(): for LAUNCH_BINARY_X64 both give similar
     * text, but for IN_DEVELOPMENT_1 getName() is "id1" while name() is "IN_DEVELOPMENT_1".
     */
    public String getName() {
        return name;
    }

    /**
     * This field is distinct from the private name inside java.lang.Enum, so name() still returns
     * the Java identifier while this holds the lookup key used by get; no constant ever leaves it
     * null.
     */
    private final String name;

    /**
     * Assigned exactly once in a constructor and never changed afterwards by any method here.
     */
    private SettingClassifier classifier;

    // Constants without an explicit name use their lower-cased constant name
    SettingType() {
        // name() is already available because the Enum superclass constructor has run; Locale.ROOT
        // keeps lower-casing independent of the default locale, where a locale-specific rule for
        // "I" could otherwise change keys such as "is_windowed".
        name = name().toLowerCase(Locale.ROOT);
        this.classifier = SettingClassifier.CONSTANT_FOR_WORKLOAD;
    }

    /**
     * Delegating to the two-argument constructor keeps the default classifier in one place for all
     * explicitly named constants.
     */
    SettingType(String name) {
        this(name, SettingClassifier.CONSTANT_FOR_WORKLOAD);
    }


    /**
     * Both values are taken as given; nothing checks for duplicate keys, which is why several
     * constants can share a string.
     */
    SettingType(String name, SettingClassifier classifier) {
        this.name = name;
        this.classifier = classifier;
    }
    /**
     * Linear scan over a fresh copy of values() on every call, returning the first constant whose
     * key equals the argument. A null argument matches nothing, because String.equals(null) is
     * false, so get(null) logs and returns UNKNOWN. Example: get("loop") returns LOOP, while
     * get("LOOP") returns UNKNOWN because keys are compared case-sensitively.
     */
    public static SettingType get(final String name) {
        for (final SettingType setting : SettingType.values()) {
            if (setting.getName().equals(name)) {
                return setting;
            }
        }

        // Logged at debug level only, so unresolved keys pass silently at higher log levels.
        log.debug("SettingType not found with name: {}", name);
        // UNKNOWN also has its own key "unknown", so a caller cannot tell get("unknown") apart
        // from a failed lookup by the result alone.
        return UNKNOWN;
    }

    /**
     * Never returns null, since every constructor path assigns a classifier.
     */
    public SettingClassifier getClassifier() {return classifier;}

    /**
     * Matches the Java identifier exactly and case-sensitively, unlike get which matches the
     * lookup key; unlike Enum.valueOf it returns UNKNOWN instead of throwing for an unknown or
     * null key, and it does not log. Example: getByConstantName("IN_DEVELOPMENT_1") returns
     * IN_DEVELOPMENT_1, whereas get("IN_DEVELOPMENT_1") returns UNKNOWN.
     */
    public static SettingType getByConstantName(final String key) {
        for (final SettingType setting : SettingType.values()) {
            if (setting.name().equals(key)) {
                return setting;
            }
        }

        // Because constant names are unique, at most one constant can match here, so the fallback
        // is reached only for keys that name no constant.
        return UNKNOWN;
    }
}
