/*
 * Creates and completes BenchmarkRunState objects. It can build an initial state from the DLC
 * definitions on the classpath, add workload sets and workloads from a test-definition repository,
 * and merge environment values and requested settings against copies of the allowed workload
 * templates. complementBenchmarkRunState is the main path. It resolves test versions, collects
 * allowed workload templates, fills in missing sets and workloads, and merges and validates each
 * workload's settings. It then removes duplicate settings across the state, set and workload
 * levels, prunes unneeded ones, lifts some to the parent, and records installed workload versions
 * from a dependency properties resource. Every method is static, and the only shared field is the
 * logger.
 */
package com.nornetec.arielle.util;

import static com.nornetec.arielle.license.model.LicenseType.BASIC;
import static com.nornetec.arielle.model.Version.Bitness.BIT64;
import static com.nornetec.arielle.model.types.SettingType.CONFIG_PATH;
import static com.nornetec.arielle.model.types.SettingType.CPU_CONFIG_PATH;
import static com.nornetec.arielle.model.types.SettingType.DLC_NAME;
import static com.nornetec.arielle.model.types.SettingType.EDITION;
import static com.nornetec.arielle.model.types.SettingType.INTERNAL_GPU_DX12_MEMORY_MB;
import static com.nornetec.arielle.model.types.SettingType.LAUNCH_BINARY;
import static com.nornetec.arielle.model.types.SettingType.LAUNCH_BINARY_X64;
import static com.nornetec.arielle.model.types.SettingType.LAUNCH_BINARY_X86;
import static com.nornetec.arielle.model.types.SettingType.LICENSE_KEY;
import static com.nornetec.arielle.model.types.SettingType.LOADING_BADGE_PATH;
import static com.nornetec.arielle.model.types.SettingType.LOADING_SCREEN_BADGE_PATH;
import static com.nornetec.arielle.model.types.SettingType.LOADING_SCREEN_PATH;
import static com.nornetec.arielle.model.types.SettingType.MUTABLE_TIME_SPY_CPU_SETTINGS;
import static com.nornetec.arielle.model.types.SettingType.RENDERING_RESOLUTION;
import static com.nornetec.arielle.model.types.SettingType.RESOURCE_DLC_NAME;
import static com.nornetec.arielle.model.types.SettingType.SCALING_MODE;
import static com.nornetec.arielle.model.types.SettingType.TEST_ID;
import static com.nornetec.arielle.model.types.SettingType.THREAD_COUNT;
import static com.nornetec.arielle.model.types.SettingType.VR_RENDERING_RESOLUTION;
import static com.nornetec.arielle.model.types.SettingType.WORKLOAD_DLC_NAME;
import static com.nornetec.arielle.model.types.SettingType.WORKLOAD_RESOURCE_ROOT;
import static com.nornetec.arielle.model.types.WorkloadType.TIME_SPY_CPU_TEST_CUSTOM;
import static com.nornetec.arielle.model.types.WorkloadType.TIME_SPY_DEMO_CUSTOM;
import static com.nornetec.arielle.model.types.WorkloadType.TIME_SPY_DEMO_EXTREME;
import static com.nornetec.arielle.model.types.WorkloadType.TIME_SPY_DEMO_PERFORMANCE;

import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.arielle.license.model.LicenseType;
import com.nornetec.arielle.model.AbstractWorkloadSettingSource;
import com.nornetec.arielle.model.ApplicationInfo;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Version.Bitness;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.structure.BenchmarkTest;
import com.nornetec.arielle.model.structure.ChangeBehaviour;
import com.nornetec.arielle.model.structure.PresetTemplate;
import com.nornetec.arielle.model.structure.SettingSource;
import com.nornetec.arielle.model.structure.SettingTemplate;
import com.nornetec.arielle.model.structure.WorkloadSetTemplate;
import com.nornetec.arielle.model.structure.WorkloadTemplate;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.productdb.BenchmarkTestDefRepository;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.productdb.DlcDefinition;
import com.nornetec.arielle.productdb.DlcProvidedBenchmarkTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods; the private constructor stops instances from being made.
 */
public final class BenchmarkRunStateBuilder {

    private static final Logger log = LoggerFactory.getLogger(BenchmarkRunStateBuilder.class);

    private BenchmarkRunStateBuilder() {}

    /**
     * Lists each test the classpath DLC definitions offer for this product and version, plus its
     * custom test where one is given. Each item is marked TestRunType.NONE, so nothing is selected
     * to run yet. No workload sets or settings are added here.
     */
    public static BenchmarkRunState getIntialBenchmarkRunState(Product product, Version productVersion) {
        BenchmarkRunState state = new BenchmarkRunState(product, productVersion);

        ImmutableList.Builder<BenchmarkTestInfoItem> testInfoItems = ImmutableList.builder();

        final ClasspathBenchmarkTestDefRepository testDefRepository =
                new ClasspathBenchmarkTestDefRepository(BenchmarkRunStateBuilder.class);

        Collection<DlcDefinition> dlcDefinitions =
                testDefRepository.findDlcDefinitions(new ProductVersionKey(product, productVersion));
        // ImmutableSet.Builder keeps one entry per equal pair. Two DLCs offering the same test and
        // version yield one info item, as far as Pair equality judges them equal.
        ImmutableSet.Builder<Pair<TestAndPresetType, Version>> testsAndVersions = ImmutableSet.builder();

        for (DlcDefinition dlcDefinition : dlcDefinitions) {
            for (DlcProvidedBenchmarkTest dlcProvidedBenchmarkTest : dlcDefinition.getProvidedBenchmarkTests()) {
                // The version string is parsed once, and the result is shared by the base test and
                // its custom test.
                Version version = new Version(dlcProvidedBenchmarkTest.getVersion());
                testsAndVersions.add(Pair.makePair(dlcProvidedBenchmarkTest.getBenchmarkTest(), version));

                // A null custom test means the DLC offers only the base test.
                if (dlcProvidedBenchmarkTest.getCustomTest() != null) {
                    testsAndVersions.add(Pair.makePair(dlcProvidedBenchmarkTest.getCustomTest(), version));
                }
            }
        }

        // ImmutableSet keeps insertion order, so info items follow the order of DLCs and their
        // provided tests.
        for (Pair<TestAndPresetType, Version> testAndVersion : testsAndVersions.build()) {
            final BenchmarkTestVersion testVersion =
                    new BenchmarkTestVersion(testAndVersion.first, testAndVersion.second);
            final BenchmarkTestInfoItem testInfoItem = new BenchmarkTestInfoItem(testVersion, TestRunType.NONE);
            testInfoItems.add(testInfoItem);
        }
        state.setBenchmarkTestInfoItems(testInfoItems.build());
        return state;
    }

    /**
     * For each selected info item, fetches the workload-set templates for the product, the
     * effective version (see getProductVersion) and the test type. It then adds a set with one
     * empty Workload per template workload, for each set type the state does not yet hold. Sets
     * that already exist are left as they are; complementWithWorkloads, by contrast, fills in
     * their missing workloads.
     */
    public static void addDefaultWorkloadSets(BenchmarkRunState state, BenchmarkTestDefRepository testDb, boolean runDemo) {

        List<BenchmarkTestInfoItem> items = state.getBenchmarkTestInfoItems();

        // Only a wholly empty list is rejected; a list whose items are all unselected passes and
        // adds nothing.
        if (items.isEmpty()) {
            throw new IllegalArgumentException(
                    "No BenchmarkTestInfoItems found! " +
                            "You should define at least one with an EXPLICIT testRunType " +
                            "to complement a BenchmarkRunState");
        }

        for (BenchmarkTestInfoItem item : items) {

            if (!item.getTestRunType().isSelectedToRun()) {
                continue;
            }

            TestAndPresetType type = item.getTestAndPresetType();

            final Collection<WorkloadSetTemplate> workloadSetRuns =
                    testDb.findWorkloadSetRuns(
                            new BenchmarkTestKey(
                                    state.getProduct(),
                                    getProductVersion(state, item),
                                    type));

            for (WorkloadSetTemplate workloadSetRun : workloadSetRuns) {

                WorkloadSet workloadSet = null;

                // A missing set is reported by an IllegalArgumentException; catching it leaves
                // workloadSet null, which selects the create branch.
                try {
                    workloadSet = state.getWorkloadSet(workloadSetRun.getType());
                } catch (IllegalArgumentException e) {
                    // workloadset not found => do nothing
                    log.trace("WorkloadSetType not found, complementing set {}", workloadSetRun.getType());
                }

                if (workloadSet == null) { // set does not exists => full initialization
                    // The set is built before the demo check, so a skipped demo set is simply
                    // never added to the state.
                    WorkloadSet set = new WorkloadSet(workloadSetRun.getType(), state);

                    // The check is on the upper-cased type name: a type named "fooDemo" becomes
                    // "FOODEMO" and is skipped when runDemo is false.
                    if (workloadSetRun.getType().getName().toUpperCase().contains("DEMO") && !runDemo) {
                        log.info("skipping demo workload set {}, because not demo", workloadSetRun.getType());
                        continue;
                    }

                    for (WorkloadTemplate workloadRun : workloadSetRun.getWorkloads()) {
                        Workload workload = new Workload(workloadRun.getType(), set);
                        set.addWorkload(workload);
                    }

                    // The set type is both recorded as selected and added.
                    // complementBenchmarkRunState later passes the selected types as the filter
                    // for complementWithWorkloads.
                    state.addSelectedWorkloadSetType(set.getType());
                    state.addSet(set);
                }
            }
        }
    }

    /**
     * Adapts the older boolean and int parameters to the main overload. Non-demo workloads are
     * always kept, and demo workloads only when runDemo is true. Bitness.UNKNOWN makes the launch
     * binary come from LAUNCH_BINARY_X86. The environment comes from createEnvironmentParameters
     * with its defaults.
     */
    @Deprecated
    public static void complementBenchmarkRunState(BenchmarkRunState state,
                                                   BenchmarkTestDefRepository testDb,
                                                   final boolean runDemo,
                                                   final int threadCount,
                                                   final String resourceRoot) {
        
        complementBenchmarkRunState(state, testDb, new WorkloadSelector() {
            @Override
            public boolean inSelectedToRun(WorkloadType type) {
                // Equivalent to !type.isDemo() || runDemo.
                return type.isDemo() ? runDemo : true;
            }
        }, Bitness.UNKNOWN, createEnvironmentParameters(threadCount, resourceRoot));
    }

    /**
     * Needs at least one info item, and each item must resolve in testDb with the state's product
     * version. Each workload left in the state needs an allowed template. Without
     * WORKLOAD_RESOURCE_ROOT in environmentParameters, directory paths start with "null/dlc/". The
     * method throws IllegalArgumentException when an environment value differs from an immutable
     * template, or when a value is rejected by a template's value set.
     */
    public static void complementBenchmarkRunState(BenchmarkRunState state,
                                                   BenchmarkTestDefRepository testDb,
                                                   WorkloadSelector selector,
                                                   Bitness targetBitness,
                                                   Map<SettingType, String> environmentParameters) {

        List<DlcDefinition> dlcsToDownload = Lists.newArrayList();
        Product product = state.getProduct();
        Version productVersion = state.getProductVersion();

        List<BenchmarkTestInfoItem> items = getTestInfoItems(state);
        // Must run before the next two calls: when the product version is "0", they key the
        // repository on each item's test version set here.
        setTestVersions(items, testDb, product, productVersion);

        // Find all allowed workloads and their version within current product version
        Map<WorkloadType, WorkloadTemplate> allowedWorkloads = getListOfFriendlyWorkloads(product, productVersion, items, testDb);
        // complement the state with all workloads they want to run
        complementWithWorkloads(items, state.getSelectedWorkloadSetTypes(), state, testDb);
        // The map is an ImmutableMap taken after complementing, so it includes newly added
        // workloads. Removing workloads from the state inside the loop does not change what the
        // loop visits.
        Map<WorkloadType, Workload> workloadsToRun = getListOfWorkloadsToRun(state);
        // One result id is shared by every workload of this run.
        String resultId = UUID.randomUUID().toString();

        for (Workload workload : workloadsToRun.values()) {
            // Deselected workloads are removed from the state entirely, so the later dedup and
            // pruning passes never see them.
            if (!selector.inSelectedToRun(workload.getType())) {
                log.trace("removing workload {} as it is not selected to run", workload.getType());
                state.removeWorkload(workload);
                continue;
            }

            // Throws if the state holds a workload whose type no selected item's presets allow.
            WorkloadTemplate allowedWorkload = getFriendlyWorkload(allowedWorkloads, workload.getType());
            // The requested settings are read before any merge step changes the workload; later
            // steps compare against this list.
            ImmutableList<ConcreteSetting> hostileSettings = workload.getSettings();
            // Templates are copied per workload because trySet and trySetString change the
            // templates' value sets. Without the copy, one workload's values would carry into the
            // next through the shared templates.
            List<SettingTemplate> workloadSetting = copy(allowedWorkload.getSettings());
            // For example, a root of "/data" gives "/data/dlc/".
            String localDlcInstallDirectory = environmentParameters.get(SettingType.WORKLOAD_RESOURCE_ROOT) + "/dlc/";

            // WORKLOAD_DLC_NAME is preferred, with DLC_NAME as the fallback; a RuntimeException is
            // thrown if neither template exists.
            SettingTemplate dlcName = findFriendlyOr(WORKLOAD_DLC_NAME, workloadSetting, DLC_NAME);
            // For example, RESOURCE_DLC_NAME "res" gives "/data/dlc/res"; without it, the DLC_NAME
            // value is used.
            String resourceDirectory = localDlcInstallDirectory +
                    findFriendlyOr(RESOURCE_DLC_NAME, workloadSetting, DLC_NAME).getStringValue();
            String workloadDirectory = localDlcInstallDirectory + dlcName.getStringValue();
            // Only BIT64 selects the x64 template; any other bitness, UNKNOWN included, selects
            // x86. A missing template means no binary keys are added.
            SettingTemplate launchBinary = findFriendlyOrNull(targetBitness == BIT64 ? LAUNCH_BINARY_X64 : LAUNCH_BINARY_X86, workloadSetting);

            ImmutableMap.Builder<SettingType, String> builder = ImmutableMap.builder();

            if (launchBinary != null) {
                // LAUNCH_BINARY and BINARY get the same path: a workload directory of
                // "/data/dlc/w" and a value of "bin/app" give "/data/dlc/w/bin/app".
                builder.put(LAUNCH_BINARY,
                        workloadDirectory + "/" + launchBinary.getStringValue());
                builder.put(SettingType.BINARY,
                        workloadDirectory + "/" + launchBinary.getStringValue());
            }

            // An environment value is passed on only when no template exists for it or the
            // template is mutable, so immutable templates keep their value.
            for (Entry<SettingType, String> e : environmentParameters.entrySet()) {
                SettingTemplate st = findFriendlyOrNull(e.getKey(), workloadSetting);

                if (st == null || !st.isImmutable()) {
                    // ImmutableMap.Builder.build rejects duplicate keys. The environment therefore
                    // must not contain RESULT_ID, RESOURCE_DIRECTORY, WORKLOAD_NAME or SET_NAME,
                    // nor LAUNCH_BINARY or BINARY when a launch binary was found.
                    builder.put(e);
                }
            }

            builder.put(SettingType.RESULT_ID, resultId);
            builder.put(SettingType.RESOURCE_DIRECTORY, resourceDirectory);
            builder.put(SettingType.WORKLOAD_NAME, workload.getType().getName());
            // SET_NAME comes from the type of the set that owns the workload.
            builder.put(SettingType.SET_NAME, workload.getParentWorkload().getType().getName());

            // Requested settings without a template are removed before merging, so they never
            // reach the workload through validateAndMerge.
            removeUnknownSettings(workloadSetting, hostileSettings, workload);

            // Environment values go first: the matching mutable templates take their values, and
            // those become the baseline the requested settings are compared against in the next
            // call.
            validateAndMerge(workloadSetting, builder.build());
            // This pass writes each template, or the requested value it accepts, into the
            // workload, so each template type ends up resolvable on it.
            validateAndMerge(workloadSetting, hostileSettings, workload);

            // These overrides run after the merge so that their values replace the merged ones.
            // handleValueSources then works on the values already in place, and the CPU-specific
            // handling runs last.
            handleHaswellDeviceSettings(workload, environmentParameters);
            handleValueSources(workloadSetting, builder.build(), workload);
            handleTimeSpyCpuSettings(state, workload);
        }

        // Settings held by the state remove deep-equal local copies from every workload and every
        // set, so each value is kept at its highest level.
        for (ConcreteSetting setting : state.getLocalSettings()) {
            for (Workload workload : state.getAllWorkloads()) {
                clearDeepEqualSettingFrom(setting, workload);
            }

            for (WorkloadSet set : state.getSets()) {
                clearDeepEqualSettingFrom(setting, set);
            }
        }

        // The same applies one level down: a set's local settings clear deep-equal copies from
        // that set's workloads.
        for (WorkloadSet set : state.getSets()) {
            for (ConcreteSetting setting : set.getLocalSettings()) {

                for (Workload workload : set.getWorkloads()) {
                    clearDeepEqualSettingFrom(setting, workload);
                }
            }
        }

        // Drops state-level and set-level settings that no workload's effective settings still
        // refer to.
        clearNotNeededSettings(state, state.getAllWorkloads());
        for (WorkloadSet set : state.getSets()) {
            clearNotNeededSettings(set, set.getWorkloads());
        }

        // Workload settings that deep-equal a setting already held by their set or by the state
        // are removed as redundant.
        for (Workload workload : state.getAllWorkloads()) {
            for (ConcreteSetting setting : workload.getLocalSettings()) {
                clearDeepEqualSettingFrom(setting, workload.getParentWorkload());
                clearDeepEqualSettingFrom(setting, state);
            }
        }

        for (WorkloadSet set : state.getSets()) {
            for (ConcreteSetting setting : set.getLocalSettings()) {
                clearDeepEqualSettingFrom(setting, state);
            }
        }

        // Workloads are handled before sets, so a setting lifted from workloads into a set can
        // then be lifted from the sets into the state.
        restructureSettingToParent(state.getAllWorkloads());
        restructureSettingToParent(state.getSets());

        // The full tree is walked only when trace logging is on.
        if (log.isTraceEnabled()) {
            printAllSettings(state);
        }

        addVersionInformation(state);
        if (dlcsToDownload.size() > 0) throw new IllegalArgumentException(dlcsToDownload.toString());
    }

    /**
     * For TIME_SPY_CPU_TEST_CUSTOM, copies the state's CPU_CONFIG_PATH string into the workload's
     * CONFIG_PATH when the state has one. For TIME_SPY_DEMO_EXTREME, it sets RENDERING_RESOLUTION
     * to 3840 by 2160. Both branches assume the workload already resolves the setting being
     * changed.
     */
    private static void handleTimeSpyCpuSettings(BenchmarkRunState state, Workload workload) {
        if(workload.getType().equals(TIME_SPY_CPU_TEST_CUSTOM) && state.getSettingByType(CPU_CONFIG_PATH) != null) {
            workload.getSettingByType(CONFIG_PATH).setValue(state.getSettingByType(CPU_CONFIG_PATH).getStringValue());
        } else if (workload.getType().equals(TIME_SPY_DEMO_EXTREME)) {
            workload.getSettingByType(RENDERING_RESOLUTION).setValue(new Integer[] { 3840, 2160 });
        }
    }

    /**
     * Applies only when IS_HASWELL_DEVICE is present and Boolean.parseBoolean accepts it; "true"
     * in any case qualifies, and any other text does not. Matching workloads get a 1920 by 1080
     * resolution and TEST_ID "demo_low".
     */
    private static void handleHaswellDeviceSettings(Workload workload, Map<SettingType, String> environmentParameters) {
        boolean isHaswellDevice = environmentParameters.containsKey(SettingType.IS_HASWELL_DEVICE) &&
                Boolean.parseBoolean(environmentParameters.get(SettingType.IS_HASWELL_DEVICE));
        if((workload.getType().equals(TIME_SPY_DEMO_CUSTOM) ||
                workload.getType().equals(TIME_SPY_DEMO_PERFORMANCE)) && isHaswellDevice) {
            Integer[] resolution = {1920, 1080};
            // Each local setting is removed first, and a new ConcreteSetting of the same type is
            // then set.
            workload.removeSettingByType(RENDERING_RESOLUTION);
            workload.setSetting(new ConcreteSetting(RENDERING_RESOLUTION, resolution));
            workload.removeSettingByType(TEST_ID);
            workload.setSetting(new ConcreteSetting(TEST_ID, "demo_low"));
        }
    }

    /**
     * For each template with a value source, computes a new value from the workload's current
     * value and the environment map. Each template type is resolvable on the workload by now,
     * because the merge either wrote it or it was already among the requested settings.
     */
    private static void handleValueSources(List<SettingTemplate> workloadSetting,
                                           ImmutableMap<SettingType, String> builtMap, Workload workload) {
        for (SettingTemplate setting : workloadSetting) {
            ChangeBehaviour changeBehaviour = setting.getOnChange();
            if (changeBehaviour != null && changeBehaviour.getValueSource() != null) {
                Object originalValue = workload.getSettingByType(setting.getType()).getValue();
                Object newValue = changeBehaviour.getValueSource().valueFor(originalValue, builtMap);
                // resolutions take the value source result as is, without validation
                if (setting.getType().equals(RENDERING_RESOLUTION) || setting.getType().equals(VR_RENDERING_RESOLUTION)) {
                    // Resolution types take the computed value as a new ConcreteSetting without
                    // checking it against the value set.
                    workload.removeSettingByTypeWithParentResolution(setting.getType());
                    workload.setSetting(new ConcreteSetting(setting.getType(), newValue));
                } else {
                    // Other types are written only if the template's value set accepts the value.
                    // The template's model setting then carries the accepted value; on rejection,
                    // the workload keeps what it had.
                    if (setting.getValueSet().trySet(newValue)) {
                        workload.removeSettingByTypeWithParentResolution(setting.getType());
                        workload.setSetting(setting.toModelSetting());
                    }
                }
            }
        }
    }

    /**
     * For each requested setting with no template, walks from the workload up through its parents
     * to the top. At each level it removes that type from the local settings only where the string
     * value matches. For example, requested FOO="x": a set holding FOO="x" loses it, while a state
     * holding FOO="y" keeps its own.
     */
    private static void removeUnknownSettings(List<SettingTemplate> allowedSettings,
                                              List<ConcreteSetting> hostileSettings, Workload workload) {
        outer: for (ConcreteSetting hostileSetting : hostileSettings) {
            for (SettingTemplate allowedSetting : allowedSettings) {
                if (allowedSetting.getType() == hostileSetting.getType()) {
                    continue outer;
                }
            }

            // Each level's own local list is searched, so a matching value is removed wherever it
            // is stored in the chain.
            for (SettingSource<ConcreteSetting> source = workload; source != null; source = source.getParent()) {
                ConcreteSetting setting = SettingUtil
                        .findSettingByType(source.getLocalSettings(), null, hostileSetting.getType());

                if (setting != null && setting.getStringValue().equals(hostileSetting.getStringValue())) {
                    source.removeSettingByType(hostileSetting.getType());
                }
            }
        }
    }

    /**
     * Overwrites each item's test version with the version of its preset template. Every item is
     * processed, selected or not, and each is looked up with the state's product version, not the
     * "0" fallback.
     */
    private static void setTestVersions(List<BenchmarkTestInfoItem> items,
            BenchmarkTestDefRepository testDb,
            Product product,
            Version productVersion) {
        
        for (BenchmarkTestInfoItem item : items) {
            PresetTemplate template = testDb
                    .get(new BenchmarkTestKey(product, productVersion, item.getTestAndPresetType()))
                    .getPresetTemplate(item.getTestAndPresetType());

            item.getBenchmarkTestVersion().setVersion(template.getTestVersion());
        }
    }

    /**
     * Each template is copied with SettingTemplate.copy. The outer list is immutable, but its
     * elements can still change their value sets.
     */
    private static List<SettingTemplate> copy(final ImmutableList<SettingTemplate> settings) {

        ImmutableList.Builder<SettingTemplate> builder = ImmutableList.builder();

        for (SettingTemplate settingTemplate : settings) {
            builder.add(settingTemplate.copy());
        }

        return builder.build();
    }

    /**
     * Turns a missing map entry into an IllegalArgumentException naming the workload type.
     */
    private static WorkloadTemplate getFriendlyWorkload(Map<WorkloadType, WorkloadTemplate> allowedWorkloads, WorkloadType type) {
        WorkloadTemplate template = allowedWorkloads.get(type);
        if (template == null) {
            throw new IllegalArgumentException("Could not find allowed workload with type " + type + "!");
        }
        return template;
    }

    /**
     * Applies environment values to the copied templates. Entries without a template are ignored,
     * and equal string values are skipped. A differing value throws if the template is immutable,
     * or if the template's value set rejects it through trySetString. For example, a mutable
     * THREAD_COUNT template showing "4" and an environment value of "8" leave the template holding
     * "8" when the value set accepts it.
     */
    private static void validateAndMerge(List<SettingTemplate> allowedSettings,
            Map<SettingType, String> environmentSettings) {
        for (Entry<SettingType, String> hostileSetting : environmentSettings.entrySet()) {
            SettingTemplate freindlySetting = findFriendlyOrNull(hostileSetting.getKey(), allowedSettings);

            if (freindlySetting == null) {
                continue;
            }

            if (freindlySetting.getStringValue().equals(hostileSetting.getValue())) {
                continue;
            }

            if (freindlySetting.isImmutable()) {
                throw new IllegalArgumentException(
                        "Not allowed to change immutable setting " + freindlySetting.getType() + "!");
            }

            if (!freindlySetting.getValueSet().trySetString(hostileSetting.getValue())) {
                throw new IllegalArgumentException("Not allowed to set " + (freindlySetting.isImmutable() ? "immutable" : "mutable")
                        + " setting " + freindlySetting.getType() + " to '" + hostileSetting.getValue() + "'!");
            }
        }
    }

    /**
     * Returns the first template whose type is identical to the one given, or throws a
     * RuntimeException.
     */
    private static SettingTemplate findFriendly(SettingType type, List<SettingTemplate> allowedSettings) {
        for (SettingTemplate friendly : allowedSettings) {
            if (friendly.getType() == type) {
                return friendly;
            }
        }

        throw new RuntimeException("Could not find friendly setting " + type);
    }

    /**
     * Tries the primary type first; the secondary lookup throws if that type is missing as well.
     */
    private static SettingTemplate findFriendlyOr(SettingType primary,
                                                  List<SettingTemplate> allowedSettings, SettingType secondary) {
        SettingTemplate friendly = findFriendlyOrNull(primary, allowedSettings);

        return friendly != null ? friendly : findFriendly(secondary, allowedSettings);
    }

    /**
     * Same linear search as findFriendly, but returns null instead of throwing.
     */
    private static SettingTemplate findFriendlyOrNull(SettingType type, List<SettingTemplate> allowedSettings) {
        for (SettingTemplate friendly : allowedSettings) {
            if (friendly.getType() == type) {
                return friendly;
            }
        }

        return null;
    }

    /**
     * Looks through the requested settings given by the caller, despite the parameter name, and
     * returns the first one of the type or null.
     */
    private static ConcreteSetting findHostile(SettingType type, List<ConcreteSetting> allowedSettings) {
        for (ConcreteSetting hostile : allowedSettings) {
            if (hostile.getType() == type) {
                return hostile;
            }
        }

        return null;
    }

    /**
     * Resolves each template against the requested setting of the same type, checking the cases in
     * this order: none requested; equal values; immutable; scaling-mode remap; invalid value;
     * non-CPU special cases; general mutable. An immutable conflict here only logs at trace level
     * and keeps the template, whereas the environment merge above throws.
     */
    private static void validateAndMerge(List<SettingTemplate> allowedSettings,
            List<ConcreteSetting> hostileSettings, Workload workload) {
        for (SettingTemplate allowedSetting : allowedSettings) {
            ConcreteSetting hostileSetting = findHostile(allowedSetting.getType(), hostileSettings);

            if (hostileSetting == null) {
                workload.setSetting(allowedSetting.toModelSetting());
                continue;
            }

            // special handling for loading screen settings
            if (allowedSetting.getType() == LOADING_BADGE_PATH || allowedSetting.getType() == LOADING_SCREEN_PATH
                    || allowedSetting.getType() == LOADING_SCREEN_BADGE_PATH) {

                // The loading paths always take the template value, so they fall into the
                // equal-value branch below.
                hostileSetting.setValue(allowedSetting.getValue());
            }

            if (allowedSetting.getStringValue().equals(hostileSetting.getStringValue())) {
                // Equal strings are still run through the value set. On success, the requested
                // setting takes the template's parsed value; on failure, the template setting is
                // written anyway.
                if (allowedSetting.getValueSet().trySetString(hostileSetting.getStringValue())) {
                    hostileSetting.setValue(allowedSetting.getValue());
                } else {
                    // only logged, not thrown
                    log.trace(String.format("could not use invalid value '%s' for %s setting %s!",
                            hostileSetting.getStringValue(), (allowedSetting.isImmutable() ? "immutable" : "mutable"),
                            allowedSetting.getType()));
                }
                workload.setSetting(allowedSetting.toModelSetting());
                continue;
            }

            if (allowedSetting.isImmutable()) {
                String errorMessage = String.format(
                        "not allowed to use '%s' as value for immutable setting %s; the only allowed value is '%s'!",
                        hostileSetting.getStringValue(),
                        hostileSetting.getType(),
                        allowedSetting.getStringValue());
                // The requested value is removed and the template's value is written in its place;
                // no exception is thrown.
                workload.removeSettingByTypeWithParentResolution(allowedSetting.getType());
                workload.setSetting(allowedSetting.toModelSetting());
                log.trace("skipping parameter definition due to: {}", errorMessage);
                continue;
            }

            // Affects only workloads in TIME_SPY_WORKLOADS. A requested "stretched" becomes
            // "scaled" before validation, so the value set never sees "stretched".
            if(allowedSetting.getType().equals(SCALING_MODE) && 
                    WorkloadType.TIME_SPY_WORKLOADS.contains(workload.getType()) &&
                    hostileSetting.getValue().equals("stretched")) {
                hostileSetting.setValue("scaled");
            }

            // Any remaining value the value set does not accept aborts the whole complement with
            // IllegalArgumentException.
            if (!allowedSetting.getValueSet().isValidString(hostileSetting.getStringValue())) {
                String errorMessage = String.format(
                        "not allowed to use invalid value '%s' for %s setting %s!",
                        hostileSetting.getStringValue(),
                        (allowedSetting.isImmutable() ? "immutable" : "mutable"),
                        allowedSetting.getType());
                throw new IllegalArgumentException(errorMessage);
            }

            // Types in MUTABLE_TIME_SPY_CPU_SETTINGS skip straight to the general update below.
            if (!MUTABLE_TIME_SPY_CPU_SETTINGS.contains(allowedSetting.getType())) {
                // For this workload type, any other valid but differing requested value is
                // discarded in favour of the template.
                if (workload.getType().equals(TIME_SPY_CPU_TEST_CUSTOM)) {
                    workload.setSetting(allowedSetting.toModelSetting());
                    continue;
                }

                // resolutions keep the given value as is
                if (allowedSetting.getType() == RENDERING_RESOLUTION || allowedSetting.getType() == VR_RENDERING_RESOLUTION) {
                    // The requested object is stored as it is, with no conversion through the
                    // value set.
                    workload.setSetting(hostileSetting);
                    continue;
                }
            }

            // Here the requested setting object is updated in place to the template's parsed
            // value, and setSetting is not called.
            if (allowedSetting.getValueSet().trySetString(hostileSetting.getStringValue())) {
                hostileSetting.setValue(allowedSetting.getValue());
            } else {
                String errorMessage = String.format(
                        "could not use invalid value '%s' for %s setting %s!",
                        hostileSetting.getStringValue(),
                        (allowedSetting.isImmutable() ? "immutable" : "mutable"),
                        allowedSetting.getType());

                log.error(errorMessage);
            }
        }
    }

    /**
     * Maps each workload type in the preset runs of each selected item to its template.
     * ImmutableMap.Builder.build throws on duplicate keys, so two selected items whose presets
     * share a workload type make this fail.
     */
    private static Map<WorkloadType, WorkloadTemplate> getListOfFriendlyWorkloads(Product product,
            Version productVersion, List<BenchmarkTestInfoItem> items,
            BenchmarkTestDefRepository testDb) {
        ImmutableMap.Builder<WorkloadType, WorkloadTemplate> builder = ImmutableMap.builder();

        for (BenchmarkTestInfoItem item : items) {
            if (!item.getTestRunType().isSelectedToRun()) {
                continue;
            }

            Version version = productVersion;
            // Same fallback as getProductVersion: a product version equal to "0" is replaced by
            // the item's test version.
            if(productVersion.equals(new Version("0"))) {
                Version testVersion = item.getBenchmarkTestVersion().getVersion();
                version = testVersion;
            }

            TestAndPresetType type = item.getTestAndPresetType();

            for (WorkloadSetTemplate workloadSetRun : testDb
                    .findPresetRuns(new BenchmarkTestKey(product, version, type)).getWorkloadSets()) {
                for (WorkloadTemplate workload : workloadSetRun.getWorkloads()) {
                    builder.put(workload.getType(), workload);
                }
            }
        }

        return builder.build();
    }

    private static ImmutableMap<WorkloadType, Workload> getListOfWorkloadsToRun(BenchmarkRunState state) {
        return state.getAllWorkloadsMap();
    }

    /**
     * Rejects an empty list with the same message addDefaultWorkloadSets uses; unselected items
     * are filtered later by each caller.
     */
    private static List<BenchmarkTestInfoItem> getTestInfoItems(BenchmarkRunState state) {
        List<BenchmarkTestInfoItem> testInfoItems = state.getBenchmarkTestInfoItems();

        if (testInfoItems.isEmpty()) {
            throw new IllegalArgumentException(
                    "No BenchmarkTestInfoItems found! " +
                    "You should define at least one with an EXPLICIT testRunType " +
                    "to complement a BenchmarkRunState");
        }

        return testInfoItems;
    }

    /**
     * Adds the missing workload sets of each selected item, or fills in missing workloads of sets
     * that already exist. An empty setsToRun allows every set type. Because setsToRun is an
     * ImmutableSet, types added to the state here do not narrow later iterations. There is no demo
     * filter in this step.
     */
    private static void complementWithWorkloads(List<BenchmarkTestInfoItem> items,
            ImmutableSet<? extends WorkloadSetType> setsToRun,
            BenchmarkRunState state,
            BenchmarkTestDefRepository testDb) {
        
        for (BenchmarkTestInfoItem item : items) {
            if (!item.getTestRunType().isSelectedToRun()) {
                continue;
            }

            TestAndPresetType type = item.getTestAndPresetType();

            final Collection<WorkloadSetTemplate> workloadSetRuns =
                    testDb.findWorkloadSetRuns(new BenchmarkTestKey(state.getProduct(),
                            getProductVersion(state, item), type));

            for (WorkloadSetTemplate workloadSetRun : workloadSetRuns) {
                WorkloadSet workloadSet = null;

                try {
                    workloadSet = state.getWorkloadSet(workloadSetRun.getType());
                } catch (IllegalArgumentException e) {
                    // workloadset not found => do nothing
                }

                // The filter is applied after the lookup, so a set type outside setsToRun is
                // skipped whether or not the state holds it.
                if (!setsToRun.isEmpty()) {
                    if (!setsToRun.contains(workloadSetRun.getType())) {
                        continue;
                    }
                }

                if (workloadSet == null) { // set does not exists => full initialization
                    WorkloadSet set = new WorkloadSet(workloadSetRun.getType(), state);

                    for (WorkloadTemplate workloadRun : workloadSetRun.getWorkloads()) {
                        Workload workload = new Workload(workloadRun.getType(), set);
                        set.addWorkload(workload);
                    }

                    state.addSelectedWorkloadSetType(set.getType());
                    state.addSet(set);
                } else { // set exists => complement with missing workloads

                    for (WorkloadTemplate workloadRun : workloadSetRun.getWorkloads()) {
                        // Workloads already in the set are kept with their settings; only absent
                        // types get a new empty Workload.
                        if (workloadSet.getWorkloadByType(workloadRun.getType()) != null) {
                            continue;
                        }

                        Workload workload = new Workload(workloadRun.getType(), workloadSet);
                        workloadSet.addWorkload(workload);
                    }
                }
            }
        }
    }

    /**
     * Ensures ApplicationInfo exists and records the hashed license key as UPGRADE_KEY.
     * LICENSE_KEY is replaced on the state and on each workload only where a setting of that type
     * already resolves, so the key is never added where it was absent.
     */
    private static void addLicenseKey(BenchmarkRunState state) {
        ApplicationInfo applicationInfo = state.getApplicationInfo();
        if (applicationInfo == null) {
            applicationInfo = new ApplicationInfo();
            state.setApplicationInfo(applicationInfo);
        }

        final String key = LicenseManagerFactory.getLicenseManager().getLicenseInfo().getLicenseKey().getHashedKey();
        applicationInfo.setInfo(new InfoItemImpl(InfoItemType.UPGRADE_KEY, key));

        if(state.getSettingByType(LICENSE_KEY) != null) {
            state.setSetting(new ConcreteSetting(LICENSE_KEY, key));
        }

        for(Workload workload : state.getAllWorkloads()) {
            if(workload.getSettingByType(LICENSE_KEY) != null) {
                workload.setSetting(new ConcreteSetting(LICENSE_KEY, key));
            }
        }
    }

    /**
     * Uses the state's version unless it equals "0". For example, state "0" with item test version
     * "1.2" gives "1.2", while state "2.0" gives "2.0" for every item.
     */
    private static Version getProductVersion(BenchmarkRunState state,
            BenchmarkTestInfoItem item) {
        Version productVersion = state.getProductVersion();
        log.debug("version number from applicationInfo {}", productVersion.toString());
        if (productVersion.equals(new Version("0"))) {
            log.debug("no version number from applicationInfo because it was 0");
            productVersion = item.getBenchmarkTestVersion().getVersion();
            log.debug("version number from testInfoItem {}", productVersion.toString());
        }
        return productVersion;
    }

    /**
     * Logs, at trace level, only the local settings of the state, then of each set followed by
     * each of its workloads.
     */
    private static void printAllSettings(BenchmarkRunState state) {
        log.trace("BenchmarkRunState settings: ");
        printSettings(state);

        for (WorkloadSet wset : state.getSets()) {
            log.trace("Set {} settings: ", wset.getType());
            printSettings(wset);

            for (Workload w : wset.getWorkloads()) {
                log.trace("workload {} settings: ", w.getType());
                printSettings(w);
            }
        }
    }

    /**
     * A setting is kept in place if any source, itself included, holds a setting that equals it
     * but does not deepEqual it. Otherwise, if its type is listed, it is moved to the source's
     * parent even when only one source holds it. Each source moves its own copy, so several
     * deep-equal copies are each set on the same parent.
     */
    private static void restructureSettingToParent(ImmutableList<? extends SettingSource<ConcreteSetting>> sources) {
        // move Time Spy CPU settings that are deep equal in all sources to the parent
        for (SettingSource<ConcreteSetting> source : sources) {
            SettingSource<ConcreteSetting> parent = source.getParent();
            next: for (ConcreteSetting setting : source.getLocalSettings()) {
                // if setting is found from other sources
                for (SettingSource<ConcreteSetting> otherSource : sources) {
                    for (ConcreteSetting otherSetting : otherSource.getLocalSettings()) {
                        // if same then check if it is not deep equal => skip out
                        if (otherSetting.equals(setting) && !otherSetting.deepEquals(setting)) {
                            continue next;
                        }
                    }
                }

                // The type check comes after the conflict scan; unlisted types are never moved.
                if (!MUTABLE_TIME_SPY_CPU_SETTINGS.contains(setting.getType())) continue;

                source.removeSettingByType(setting.getType());
                parent.setSetting(setting);
            }
        }
    }

    private static void printSettings(AbstractWorkloadSettingSource source) {
        for (ConcreteSetting setting : source.getLocalSettings()) {
            log.trace("    {} -> {}", setting.getType(), setting.getStringValue());
        }
    }

    /**
     * Removes, by type, each local setting of the source that deepEquals the given one.
     */
    private static void clearDeepEqualSettingFrom(ConcreteSetting setting, AbstractWorkloadSettingSource source) {
        for (ConcreteSetting setting2 : source.getLocalSettings()) {
            if (setting2.deepEquals(setting)) {
                source.removeSettingByType(setting2.getType());
            }
        }
    }

    /**
     * Removes each local setting of the source unless some source in allSources returns that very
     * object, compared by identity, among its getSettings results. With an empty allSources, every
     * local setting of the source is removed.
     */
    private static void clearNotNeededSettings(AbstractWorkloadSettingSource source,
                                        ImmutableList<? extends AbstractWorkloadSettingSource> allSources) {
        inner: for (ConcreteSetting setting : source.getLocalSettings()) {
            for(AbstractWorkloadSettingSource otherSource : allSources) {
                for(ConcreteSetting otherSetting : otherSource.getSettings()) {
                    if (otherSetting == setting) {
                        continue inner;
                    }
                }
            }

            source.removeSettingByType(setting.getType());
        }
    }    

    /**
     * For each info item, adds the complementary base tests from TestDb. A base test already
     * present but not selected becomes IMPLICIT; a selected one is left unchanged. A missing one
     * is added as a new IMPLICIT item with the triggering item's test version.
     */
    public static void complementBenchmarkTests(BenchmarkRunState state) {
        for (BenchmarkTestInfoItem item : state.getBenchmarkTestInfoItems()) {

            for (TestAndPresetType test : TestDb.findComplementaryTestBaseTests(item.getTestAndPresetType())) {

                BenchmarkTestInfoItem existingItem = state.findBenchmarkTestInfoItem(test);

                if (existingItem != null) {
                    if (!existingItem.isSelectedToRun()) {
                        // tests already contain the base test; mark it to be run implicitly
                        existingItem.setTestRunType(TestRunType.IMPLICIT);
                    }

                    continue;
                }

                Version version = item.getBenchmarkTestVersion().getVersion();
                BenchmarkTestVersion testVersion = new BenchmarkTestVersion(test, version);
                state.addBenchmarkTestInfoitem(new BenchmarkTestInfoItem(testVersion, TestRunType.IMPLICIT));
            }
        }
    }

    /**
     * Reads the product's dependency properties. For each key with exactly three slash-separated
     * parts ending in "/version", it prefixes the middle part with the short name, first letter
     * upper-cased. For example, short name "foo" and key "a/Bar/version" give "FooBar"; a matching
     * WorkloadType is recorded with that property's value as the installed version. The short name
     * must be non-empty.
     */
    private static void addVersionInformation(BenchmarkRunState state) {

        Product product = state.getProduct();
        Properties dependencyProperties = loadDependencies(product);
        String product2ndPart = product.getShortName();
        for (String property : dependencyProperties.stringPropertyNames()) {
            if (!property.endsWith("/version")) continue;

            String[] parts = property.split("/");
            if (parts.length != 3) continue;
            String name = parts[1];
            name = Character.toUpperCase(product2ndPart.charAt(0)) + product2ndPart.substring(1) + name;
            // Names that resolve to WorkloadType.UNKNOWN are ignored.
            WorkloadType type = WorkloadType.findByName(name);
            if (type != WorkloadType.UNKNOWN) {
                state.addInstalledWorkload(type,
                        new Version(dependencyProperties.getProperty(property)));
            }
        }
    }

    /**
     * Applies only to PCM_ANDROID. Each of the product's tests present in the state gets the
     * version from getWorkVersion. Tests missing from the state throw inside the lookup and are
     * skipped, and a null version leaves every item unchanged.
     */
    private static void updateTestVersions(BenchmarkRunState state) {
        Product product = state.getProduct();
        if (product == Product.PCM_ANDROID) {
            Version version = getWorkVersion();
            for (TestAndPresetType type : TestDb.findTestsByProduct(product)) {
                try {
                    BenchmarkTestInfoItem item = state.getBenchmarkTestInfoItem(type);
                    if (version != null) {
                        item.setBenchmarkTestVersion(new BenchmarkTestVersion(type, version));
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }
    }

    /**
     * Returns null when no matching key exists. The value is reduced with getVersionString(2); if
     * several keys match, the last one met in the unordered key set wins.
     */
    private static Version getWorkVersion() {
        Properties p = loadDependencies(Product.PCM_ANDROID);
        Version version = null;
        for (String property : p.stringPropertyNames()) {
            if (!property.endsWith("/version")) continue;
            String[] parts = property.split("/");

            if (parts.length != 3) continue;
            if (!parts[1].equals("PCMarkAndroidWork")) continue;

            Version newFullVersion = new Version(
                    p.getProperty(property));
            version = new Version(newFullVersion.getVersionString(2));
        }
        return version;
    }

    /**
     * Loads "<shortName>-dependencies.properties" from the class loader, where names are resolved
     * from the classpath root. A missing resource gives empty Properties. A load error is logged,
     * and whatever entries were read before it are returned.
     */
    private static Properties loadDependencies(Product product) {
        InputStream dependencies = BenchmarkRunStateBuilder.class.getClassLoader()
                .getResourceAsStream(product.getShortName() + "-dependencies.properties");
        if(dependencies == null) {
            log.debug("could not find dependency properties, unable to report dependencies and versions in the result file");
            return new Properties();
        }
        
        Properties properties = new Properties();
        try {
            properties.load(dependencies);
        } catch (IOException e) {
            log.error("failed to load dependency properties, unable to report dependencies and versions in the result file", e);
        } finally {
            // The stream is closed in finally, whether or not loading succeeded; a close failure
            // is only logged at debug level.
            try {
                dependencies.close();
            } catch (IOException e) {
                log.debug("failed to close dependency properties stream", e);
            }
        }
        return properties;
    }

    /**
     * Builds a state directly from the first preset template whose type matches. It copies preset,
     * set and workload model settings, adds one EXPLICIT info item for bttv, and records the
     * preset's workload set types as selected. The productVersion argument serves only the
     * constructor, since the version is then replaced with bttv's. Returns null if no preset
     * matches.
     */
    @Deprecated
    public static BenchmarkRunState build(Product product, Version productVersion, BenchmarkTest benchmarkTest,
            Preset configurationPreset, BenchmarkTestVersion bttv) {
        for (PresetTemplate presetTemplate : benchmarkTest.getPresetTemplates()) {
            if (presetTemplate.getType() != configurationPreset) {
                continue;
            }

            BenchmarkRunState state = new BenchmarkRunState(product, productVersion);

            // copy global settings
            state.setSettings(presetTemplate.getModelSettings());

            // copy test version info
            ImmutableList.Builder<BenchmarkTestInfoItem> benchmarkTestInfoItemsBuilder = ImmutableList.builder();
            BenchmarkTestInfoItem btii = new BenchmarkTestInfoItem(bttv, TestRunType.EXPLICIT);
            benchmarkTestInfoItemsBuilder.add(btii);

            state.setBenchmarkTestInfoItems(benchmarkTestInfoItemsBuilder.build());

            // copy application info
            ApplicationInfo applicationInfo = new ApplicationInfo();
            // BENCHMARK_TEST records the camel-case name of bttv's test type.
            applicationInfo.setInfo(new InfoItemImpl(InfoItemType.BENCHMARK_TEST, bttv.getTestAndPresetType().getCamelCaseName()));
            state.setApplicationInfo(applicationInfo);

            // copy workload sets
            ImmutableList.Builder<WorkloadSet> workloadSetsBuilder = ImmutableList.builder();

            for (WorkloadSetTemplate workloadSetTemplate : presetTemplate.getWorkloadSets()) {
                WorkloadSet workloadSet = new WorkloadSet(workloadSetTemplate.getType(), state);

                workloadSet.setSettings(workloadSetTemplate.getModelSettings());

                ImmutableList.Builder<Workload> workloadsBuilder = ImmutableList.builder();

                for (WorkloadTemplate workloadTemplate : workloadSetTemplate.getWorkloads()) {
                    Workload workload = new Workload(workloadTemplate.getType(), workloadSet);
                    workload.setSettings(workloadTemplate.getModelSettings());
                    workloadsBuilder.add(workload);
                }

                workloadSet.setWorkloads(workloadsBuilder.build());

                workloadSetsBuilder.add(workloadSet);
            }

            state.setSets(workloadSetsBuilder.build());

            // copy workload set types
            state.setSelectedWorkloadSetTypes(presetTemplate.getWorkloadSetTypes());

            // set version
            state.setProductVersion(bttv.getVersion());

            return state;
        }

        return null;
    }
    
    /**
     * The loop does not stop at a match, so if several presets share the type, the last one
     * decides the state; null if none match. When runDemo is false, demo set types are left out of
     * the selection, and sets holding any demo workload are dropped.
     */
    @Deprecated
    public static BenchmarkRunState buildState(BenchmarkTest testTemplate, Preset configuration,
            String productVersion, boolean runDemo) {
        BenchmarkRunState state = null;
        for (PresetTemplate preset : testTemplate.getPresetTemplates()) {
            if (preset.getType() != configuration) {
                continue;
            }

            TestAndPresetType type = preset.getTestAndPresetType();
            // The string is parsed into a Version here, but ApplicationInfo receives the raw
            // string.
            state = new BenchmarkRunState(testTemplate.getProduct(), new Version(productVersion));
            state.setProduct(testTemplate.getProduct());
            state.setSettings(preset.getModelSettings());

            state.setBenchmarkTestInfoItems(buildTestVersions(testTemplate, type));

            state.setApplicationInfo(buildApplicationInfo(testTemplate,
                    type, productVersion));

            state.setSets(buildWorkloadSets(state, preset, runDemo));

            ImmutableSet.Builder<WorkloadSetType> workloadSetTypesBuilder = ImmutableSet.builder();
            for (WorkloadSetType workloadSetType : preset.getWorkloadSetTypes()) {
                if (workloadSetType.isDemo() && !runDemo) {
                    continue;
                }
                workloadSetTypesBuilder.add(workloadSetType);
            }
            state.setSelectedWorkloadSetTypes(workloadSetTypesBuilder.build());
        }
        return state;
    }
    
    /**
     * Always a single EXPLICIT item, versioned from the test template rather than from the product
     * version.
     */
    private static ImmutableList<BenchmarkTestInfoItem> buildTestVersions(BenchmarkTest testTemplate, TestAndPresetType type) {
        final ImmutableList.Builder<BenchmarkTestInfoItem> builder = ImmutableList.builder();
        
        final BenchmarkTestVersion version =
                new BenchmarkTestVersion(type, testTemplate.getBenchmarkTestVersion());
        builder.add(new BenchmarkTestInfoItem(version, TestRunType.EXPLICIT));

        return builder.build();
    }

    /**
     * UI_VERSION and APPLICATION_VERSION both receive the same product version string.
     */
    private static ApplicationInfo buildApplicationInfo(BenchmarkTest testTemplate, TestAndPresetType type,
            String productVersion) {
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo
                .setInfo(new InfoItemImpl(InfoItemType.BENCHMARK_TEST,
                        type.getCamelCaseName()));
        applicationInfo.setInfo(new InfoItemImpl(InfoItemType.UI_VERSION, productVersion));
        applicationInfo.setInfo(new InfoItemImpl(InfoItemType.APPLICATION_VERSION, productVersion));
        return applicationInfo;
    }

    /**
     * When runDemo is false, one demo workload excludes its whole set, not just that workload. For
     * example, a set with workloads A and demo B is left out entirely, and A is never added.
     */
    private static ImmutableList<WorkloadSet> buildWorkloadSets(BenchmarkRunState state,
            PresetTemplate preset, boolean runDemo) {
        final ImmutableList.Builder<WorkloadSet> wsBuilder = ImmutableList.builder();

        for (WorkloadSetTemplate workloadSetTemplate : preset.getWorkloadSets()) {

            boolean shouldAddSet = true;
            WorkloadSet workloadSet = new WorkloadSet(workloadSetTemplate.getType(), state);

            workloadSet.setSettings(workloadSetTemplate.getModelSettings());

            ImmutableList.Builder<Workload> workloadBuilder = ImmutableList.builder();

            for (WorkloadTemplate workloadTemplate : workloadSetTemplate.getWorkloads()) {

                Workload workload = new Workload(workloadTemplate.getType(), workloadSet);

                workload.setSettings(workloadTemplate.getModelSettings());

                if (workload.isDemo() && !runDemo) {
                    shouldAddSet = false;
                    continue;
                }

                workloadBuilder.add(workload);
            }

            if (shouldAddSet) {
                workloadSet.setWorkloads(workloadBuilder.build());
                wsBuilder.add(workloadSet);
            }
        }
        return wsBuilder.build();
    }

    /**
     * Creates ApplicationInfo if needed, then stores a fresh random BENCHMARK_RUN_ID and a
     * separate random INSTALL_ID on each call.
     */
    public static void addUuidsToBenchmarkRunState(BenchmarkRunState state) {
        if (state.getApplicationInfo() == null) {
            state.setApplicationInfo(new ApplicationInfo());
        }
        state.getApplicationInfo().setInfo(
                new InfoItemImpl(InfoItemType.BENCHMARK_RUN_ID, UUID.randomUUID().toString()));
        state.getApplicationInfo().setInfo(
                new InfoItemImpl(InfoItemType.INSTALL_ID, UUID.randomUUID().toString()));
    }

    /**
     *
     * @param threadCount
     *            Value of the thread count setting
     * @param resourceRoot
     *            Where are the workload resources
     */
    public static Map<SettingType, String> createEnvironmentParameters(final int threadCount,
            final String resourceRoot) {
        // Defaults: BASIC license, GPU memory -1, desktop size 0 by 0, and not an
        // IS_HASWELL_DEVICE machine.
        return createEnvironmentParameters(threadCount, resourceRoot, BASIC, -1, 0, 0, false);
    }

    public static Map<SettingType, String> createEnvironmentParameters(final int threadCount,
            final String resourceRoot, LicenseType licenseType) {
        return createEnvironmentParameters(threadCount, resourceRoot, licenseType, -1, 0, 0, false);
    }

    /**
     *
     * @param threadCount
     *            Value of the thread count setting
     * @param resourceRoot
     *            Where are the workload resources
     * @param licenseType
     *            Set a license type
     * @param gpuDx12MemoryMb
     *            Total GPU memory available to Dx12 in megabytes
     * @param desktopWidth
     *            Current desktop's width
     * @param desktopHeight
     *            Current desktop's height
     */
    public static Map<SettingType, String> createEnvironmentParameters(final int threadCount,
                                                                      final String resourceRoot, final LicenseType licenseType, final int gpuDx12MemoryMb,
                                                                      final int desktopWidth, final int desktopHeight, final boolean isHaswellDevice) {
        // Each number is stored as its decimal string: threadCount 8 gives "8", and the default
        // GPU memory gives "-1". isHaswellDevice becomes "true" or "false", which
        // handleHaswellDeviceSettings later parses.
        final ImmutableMap.Builder<SettingType, String> builder = ImmutableMap.<SettingType, String> builder();
        builder.put(THREAD_COUNT, "" + threadCount);
        builder.put(INTERNAL_GPU_DX12_MEMORY_MB, "" + gpuDx12MemoryMb);
        builder.put(SettingType.DESKTOP_WIDTH, "" + desktopWidth);
        builder.put(SettingType.DESKTOP_HEIGHT, "" + desktopHeight);
        builder.put(SettingType.IS_HASWELL_DEVICE, "" + isHaswellDevice);

        // A null root leaves WORKLOAD_RESOURCE_ROOT out, so complementBenchmarkRunState then
        // builds paths beginning "null/dlc/".
        if (resourceRoot != null) {
            builder.put(WORKLOAD_RESOURCE_ROOT, resourceRoot);
        }
        // licenseType must be non-null, because its license name is read unconditionally.
        builder.put(EDITION, licenseType.getLicenseName());

        return builder.build();
    }
}
