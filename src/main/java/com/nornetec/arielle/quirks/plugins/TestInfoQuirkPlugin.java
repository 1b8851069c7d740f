/*
 * Rewrites an older layout, in which test versions sit under
 * benchmark/application_info/test_versions, into a benchmark/test_info block, then removes the old
 * test_versions node. handleQuirk deserializes the versions strictly and takes one of two paths.
 * For DM products it matches the versions against the selected workload sets and passes the
 * resulting items to TestInfoSerializer. For other products it builds benchmark_tests itself,
 * reading run mode, compute mode and the explicitly chosen test from application_info info
 * entries, and inferring implicitly run tests from the results; each node gets a test_run_type of
 * EXPLICIT, IMPLICIT or NONE.
 */
package com.nornetec.arielle.quirks.plugins;

import static com.nornetec.arielle.model.types.BenchmarkTestFamily.PCM85_CREATIVE_TEST;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.PCM85_HOME_TEST;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.PCM85_WORK_TEST;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.PCM8_ADOBE_TEST;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.PCM8_BATTERY_TESTS;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.PCM8_CREATIVE_TEST;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.PCM8_HOME_TEST;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.PCM8_OFFICE_TEST;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.PCM8_WORK_TEST;
import static com.nornetec.arielle.util.XmlUtil.findSingleChildElement;
import static com.nornetec.arielle.util.XmlUtil.getElementChildren;

import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.quirks.annotations.QuirkConfig;
import com.nornetec.arielle.serialization.SerializerBehavior;
import com.nornetec.arielle.serialization.xml.impl.ApplicationInfoDeserializer;
import com.nornetec.arielle.serialization.xml.impl.TestInfoSerializer;
import com.nornetec.arielle.util.WorkloadSetTypeUtil;
import com.nornetec.arielle.util.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts the test information from application_info/test_versions to
 * benchmark/test_info.
 *
 */
@QuirkConfig({Product.DM_ANDROID, Product.PCMARK_8, Product.DM})
public class TestInfoQuirkPlugin extends AbstractTestInfoQuirkPlugin {

    private static final Logger log = LoggerFactory.getLogger(TestInfoQuirkPlugin.class);
    // Placed between the camel-case family name and the preset short name to form battery variant
    // names, and appended by createTestNameFromBaseName in battery run mode.
    private static final String TEST_NAME_PREFIX_BATTERY = "Battery";
    private static final String RUN_MODE_BATTERY = "battery_life";
    private static final String RUN_MODE_BENCHMARK = "benchmark";
    private static final String COMPUTE_MODE_CUSTOM = "custom";
    private static final String COMPUTE_MODE_CONVENTIONAL = "conventional";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String TEST_RUN_TYPE_EXPLICIT = "EXPLICIT";
    private static final String TEST_RUN_TYPE_IMPLICIT = "IMPLICIT";
    private static final String TEST_RUN_TYPE_NONE = "NONE";
    // Values are compared as strings: "1" marks a usersetting_test_ entry as selected, and "0" as
    // a result value marks that result as not produced.
    private static final String VALUE_ON = "1";
    private static final String VALUE_OFF = "0";
    private static final String USERSETTING_COMPUTE_MODE = "usersetting_compute_mode";
    private static final String USERSETTING_RUN_MODE = "usersetting_run_mode";
    // Partial-test settings also begin with USERSETTING_TEST_PREFIX, so getExplicitlyRunTest has
    // to exclude them separately.
    private static final String USERSETTING_TEST_PREFIX = "usersetting_test_";
    private static final String USERSETTING_PARTIAL_TEST_PREFIX = "usersetting_test_partial_";
    private static final String STATUS_NOT_AVAILABLE = "N/A";

    @Override
    public void handleQuirk(Document document, Product product) {
        // Only a full document rooted at benchmark carries application_info; any other document is
        // returned untouched.
        if(!XmlUtil.isRootElement(document, "benchmark")) {
            log.debug("XML Quirk: <{}>, not full xml, test info node not required", "test_versions");
            return;
        }

        log.debug("XML Quirk: <{}>", "test_versions");

        final Element benchmarkNode = XmlUtil.getRootElement(document, "benchmark");
        final Element appInfoNode = findSingleChildElement(benchmarkNode, "application_info");

        if (appInfoNode != null) {
            final Element testVersionsNode = findSingleChildElement(appInfoNode, "test_versions");

            if (testVersionsNode != null) {
                // The deserialized versions drive both output paths below.
                final List<BenchmarkTestVersion> testVersions = ApplicationInfoDeserializer.deserializeTestVersions(
                        testVersionsNode, SerializerBehavior.STRICT, product);

                // An empty list adds no output, but test_versions is still removed further down.
                if (!testVersions.isEmpty()) {
                    final Element testInfoNode = findOrCreateTestInfoNode(document, benchmarkNode);

                    // An existing benchmark_tests means the new layout is already present, so only
                    // the old node is dropped and nothing is added a second time.
                    if (findSingleChildElement(testInfoNode, "benchmark_tests") != null) {
                        appInfoNode.removeChild(testVersionsNode);
                        log.debug("XML Quirk: <{}> removed", "test_versions");
                        return;
                    }

                    // DM and DM_ANDROID take their run types from the selected workloads; every
                    // other product configured for this plugin, here PCMARK_8, takes the
                    // hand-built path.
                    if (product == Product.DM_ANDROID || product == Product.DM) {
                        final List<WorkloadSetType> selectedWorkloadsets =
                                getSelectedWorkloadsets(appInfoNode);
                        final List<BenchmarkTestInfoItem> benchmarkTestInfoItems =
                                convertToBenchmarkTestInfoItems(product, selectedWorkloadsets, testVersions);
                        final Element element = TestInfoSerializer.serializeBenchmarkTestInfoItems(document,
                                benchmarkTestInfoItems);
                        testInfoNode.appendChild(element);
                    } else {
                        final Element benchmarkTestsNode = document.createElement("benchmark_tests");
                        testInfoNode.appendChild(benchmarkTestsNode);

                        // Each helper call looks up application_info again from benchmarkNode,
                        // which yields the same element as appInfoNode. The run mode is battery
                        // only when a usersetting_run_mode entry holds battery_life; without one
                        // it is benchmark.
                        boolean isBattery = getRunMode(findSingleChildElement(benchmarkNode,
                                "application_info")).equals(RUN_MODE_BATTERY);
                        String computeMode = getComputeMode(findSingleChildElement(benchmarkNode,
                                "application_info"));
                        String explicitlyRunTest = getExplicitlyRunTest(findSingleChildElement(benchmarkNode,
                                "application_info"));
                        // The check runs on the bare setting name, before any Battery or mode
                        // suffix is added, so only the five families listed in
                        // testCanBeRunAccelerated get the compute mode appended.
                        boolean testCanBeRunAccelerated = testCanBeRunAccelerated(explicitlyRunTest);
                        // Example: a selected base T in battery run mode with custom compute mode
                        // becomes T + "Battery" + custom short name when T is accelerated-capable,
                        // and T + "Battery" otherwise. It stays null when no test was selected.
                        String explicitTestName = createTestNameFromBaseName(explicitlyRunTest, isBattery, testCanBeRunAccelerated, computeMode);

                        // The full explicit name goes into the parameter named explicitlyRunTest,
                        // and that is the value the method compares against.
                        List<String> implicitlyRunTests = collectImplicitlyRunTests(
                                findSingleChildElement(benchmarkNode, "results"),
                                explicitlyRunTest, explicitTestName, isBattery, computeMode);

                        // Fallback name that addBenchmarkTests marks EXPLICIT when a test matches
                        // neither the explicit name nor an implicit one.
                        String bestTest = findBestFittingTest();

                        addBenchmarkTests(document, benchmarkTestsNode, testVersions,
                                explicitTestName, implicitlyRunTests, bestTest);
                    }
                }

                // Runs whenever test_versions existed, whether or not any output was added.
                appInfoNode.removeChild(testVersionsNode);
                log.debug("XML Quirk: <{}> converted to <{}>", "test_versions", "test_info");
                return;
            }
        }

        log.debug("XML Quirk: <{}> - Did nothing", "test_versions");
    }

    /**
     * Adds a benchmark_test node for every test and preset, marking which of them have been run.
     */
    private void addBenchmarkTests(Document document, Element benchmarkTestsNode,
            List<BenchmarkTestVersion> testVersions, String explicitTest,
            List<String> implicitlyRunTests, String bestTest) {
        // Families in PCM8_BATTERY_TESTS produce no node. Each other version yields one node per
        // preset of its family, and every such node carries that version's version string.
        for (BenchmarkTestVersion testVersion : testVersions) {
            BenchmarkTestFamily testType = testVersion.getTestAndPresetType().getBenchmarkTestFamily();
            if (!PCM8_BATTERY_TESTS.contains(testType)) {
                for(Preset preset : testType.getPresets()) {

                    String version = testVersion.getVersion().getVersionString();

                    // Camel-case family name plus preset short name: the same form that
                    // createTestNameFromBaseName and findBestFittingTest build, so plain string
                    // equality can match them.
                    String testName = testType.getCamelCaseName() + preset.getShortName();

                    String testRunType = TEST_RUN_TYPE_NONE;

                    // Precedence is the explicit setting, then the implicit results, then the
                    // best-fitting fallback; the first match wins, and with no match the type
                    // stays NONE.
                    if (testName.equals(explicitTest)) {
                        testRunType = TEST_RUN_TYPE_EXPLICIT;
                    } else if (implicitlyRunTests.contains(testName)) {
                        testRunType = TEST_RUN_TYPE_IMPLICIT;
                    } else if (testName.equals(bestTest)) {
                        testRunType = TEST_RUN_TYPE_EXPLICIT;
                    }

                    addBenchmarkTestNode(document, benchmarkTestsNode, testName, version, testRunType);

                    // Add battery test if needed
                    if (runModeCanBeBattery(testType)) {
                        // Reset so the battery variant is classified on its own name and does not
                        // inherit the standard node's run type.
                        testRunType = TEST_RUN_TYPE_NONE;

                        // Family + "Battery" + preset short name, the same order
                        // createTestNameFromBaseName uses when the preset is the current compute
                        // mode.
                        String name = testType.getCamelCaseName() + TEST_NAME_PREFIX_BATTERY + preset.getShortName();
                        if (name.equals(explicitTest)) {
                            testRunType = TEST_RUN_TYPE_EXPLICIT;
                        } else if (implicitlyRunTests.contains(name)) {
                            testRunType = TEST_RUN_TYPE_IMPLICIT;
                        } else if (name.equals(bestTest)) {
                            testRunType = TEST_RUN_TYPE_EXPLICIT;
                        }
                        addBenchmarkTestNode(document, benchmarkTestsNode, name, version, testRunType);
                    }
                }
            }
        }
    }

    //Convert based on mode
    private String createTestNameFromBaseName(String base,
            boolean isBattery,
            boolean addPreset,
            String mode) {
        // A null base is returned unchanged. "Battery" goes before the mode, which keeps names
        // aligned with those built in addBenchmarkTests.
        if (base != null) {
            if (isBattery) {
                base = base+"Battery";
            }
            if (addPreset) {
                base = base+ mode;
            }
        }
        return base;
    }

    // Returns the same name on every call, whatever the document contains.
    private String findBestFittingTest() {
        return PCM85_WORK_TEST.getCamelCaseName()+ Preset.CUSTOM.getShortName();
    }

    private List<String> collectImplicitlyRunTests(Element resultsNode, String test,
            String explicitlyRunTest, boolean isBattery, String mode)  {
        List<String> implicitlyRunTests = new ArrayList<String>();
        // Each result element is expected to have name, status and value children, which are read
        // below.
        for (Element resultElement : getElementChildren(resultsNode, "result")) {
            String name = findSingleChildElement(resultElement, "name").getTextContent();
            String statusValue = findSingleChildElement(resultElement, "status").getTextContent();
            String value = findSingleChildElement(resultElement, "value").getTextContent();
            // Results whose value is "0" or whose status is "N/A" add nothing.
            if (value.equals(VALUE_OFF) || statusValue.equals(STATUS_NOT_AVAILABLE)) {
                continue;
            }
            // Names with no matching result type are logged and skipped.
            ResultType t = ResultType.getByCamelCaseName(name);
            if (t != null) {
                ImmutableSet<BenchmarkTestFamily> tests = t.getBenchmarkTests();
                // Result types that list zero families or several families are ignored.
                if (tests.size() == 1) {
                    for (Iterator i = tests.iterator(); i.hasNext();) {
                        BenchmarkTestFamily element = (BenchmarkTestFamily)i.next();
                        // Battery families are excluded, the same way addBenchmarkTests skips
                        // them.
                        if ( PCM8_BATTERY_TESTS.contains(element) || element.equals(BenchmarkTestFamily.PCM8_BATTERY_TEST)) {
                            continue;
                        }
                        String camelCaseName = element.getCamelCaseName();
                        // The suffix is the document's compute mode, so an accelerated-capable
                        // family ends up with the same suffix as the explicit name built in
                        // handleQuirk.
                        if (testCanBeRunAccelerated(camelCaseName)) {
                            camelCaseName = camelCaseName+mode;
                        }

                        // Leaving out a name equal to the full explicit name keeps the explicitly
                        // chosen test out of the implicit list. A name is added once for each
                        // qualifying result, so it can appear more than once.
                        if (!camelCaseName.equals(explicitlyRunTest)) {
                            implicitlyRunTests.add(camelCaseName);
                        }
                    }
                }
            } else {
                log.info("no resulttype found for result "+name);
            }
        }
        return implicitlyRunTests;
    }

    private boolean testCanBeRunAccelerated(String testType) {
        return (testType != null) && (testType.equals(PCM85_HOME_TEST.getCamelCaseName())
                || testType.equals(PCM85_WORK_TEST.getCamelCaseName())
                || testType.equals(PCM85_CREATIVE_TEST.getCamelCaseName())
                || testType.equals(PCM8_HOME_TEST.getCamelCaseName())
                || testType.equals(PCM8_CREATIVE_TEST.getCamelCaseName()));
    }

    /**
     * Checks if the usersetting is for a single test and that it is set on.
     */
    private String getExplicitlyRunTest(Element applicationInfoNode) {
        // Stays null when no single-test setting is on. If several are "1", the last in document
        // order wins. The prefix is 17 characters long, so usersetting_test_T yields T.
        String testType = null;
        for (Element infoElement : getElementChildren(applicationInfoNode, "info")) {
            String name = findSingleChildElement(infoElement, "name").getTextContent();
            if (name.startsWith(USERSETTING_TEST_PREFIX)
                    && !name.startsWith(USERSETTING_PARTIAL_TEST_PREFIX)) {
                String value = findSingleChildElement(infoElement, "value").getTextContent();

                if (value.equals(VALUE_ON)) {
                    testType = name.substring(USERSETTING_TEST_PREFIX.length());
                }
            }
        }
        return testType;
    }

    private void addBenchmarkTestNode(Document document, Element benchmarkTestsNode, String name, String version, String testRunType) {
        final Element benchmarkTestNode = document.createElement("benchmark_test");
        benchmarkTestNode.setAttribute("version", version);
        benchmarkTestNode.setAttribute(ATTRIBUTE_NAME, name);
        benchmarkTestNode.setAttribute("test_run_type", testRunType);
        benchmarkTestsNode.appendChild(benchmarkTestNode);
    }

    private boolean runModeCanBeBattery(BenchmarkTestFamily testType) {
        return testType == PCM85_CREATIVE_TEST || testType == PCM85_WORK_TEST || testType == PCM85_HOME_TEST ||
                testType == PCM8_WORK_TEST || testType == PCM8_HOME_TEST || testType == PCM8_CREATIVE_TEST ||
                testType == PCM8_ADOBE_TEST || testType == PCM8_OFFICE_TEST;
    }

    private String getComputeMode(Element applicationInfoNode) {
        // Defaults to the accelerated short name. The values conventional and custom map to their
        // presets, and any other value keeps the default. The loop does not stop early, so the
        // last matching entry decides.
        String computeMode = Preset.ACCELERATED.getShortName();

        for (Element infoElement : getElementChildren(applicationInfoNode, "info")) {
            String name = findSingleChildElement(infoElement, "name").getTextContent();
            if (name.equals(USERSETTING_COMPUTE_MODE)) {
                String value = findSingleChildElement(infoElement, "value").getTextContent();
                if (value.equals(COMPUTE_MODE_CONVENTIONAL)) {
                    computeMode = Preset.CONVENTIONAL.getShortName();
                } else if (value.equals(COMPUTE_MODE_CUSTOM)) {
                    computeMode = Preset.CUSTOM.getShortName();
                }
            }
        }
        return computeMode;
    }

    private String getRunMode(Element applicationInfoNode) {
        // Returns the raw value of the last usersetting_run_mode entry, or benchmark when there is
        // none.
        String runMode = RUN_MODE_BENCHMARK;

        for (Element infoElement : getElementChildren(applicationInfoNode, "info")) {
            String name = findSingleChildElement(infoElement, "name").getTextContent();
            if (name.equals(USERSETTING_RUN_MODE)) {
                String value = findSingleChildElement(infoElement, "value").getTextContent();
                runMode = value;
            }
        }
        return runMode;
    }

    private WorkloadSetType getWorkloadSetTypeByName(String name) {
        return WorkloadSetTypeUtil.getByName(name);
    }

    // Keeps the document order. Names that do not resolve are dropped, and a missing
    // selected_workloads node gives an empty list.
    private List<WorkloadSetType> getSelectedWorkloadsets(Element appInfoNode) {
        final List<WorkloadSetType> workloadSetTypes = new ArrayList<>();
        final Element selectedWorkloadsNode = findSingleChildElement(appInfoNode, "selected_workloads");

        if (selectedWorkloadsNode != null) {
            for (Element workloadNode : getElementChildren(selectedWorkloadsNode, "selected_workload")) {
                final String translatedName = ATTRIBUTE_NAME;
                WorkloadSetType type = getWorkloadSetTypeByName(workloadNode.getAttribute(translatedName));
                if (type != null) {
                    workloadSetTypes.add(type);
                }
            }
        }

        return workloadSetTypes;
    }

    private List<BenchmarkTestInfoItem> convertToBenchmarkTestInfoItems(Product product, List<WorkloadSetType> selectedWorkloadTypes, List<BenchmarkTestVersion> testVersions) {
        final List<BenchmarkTestInfoItem> benchmarkTestInfoItems = new ArrayList<>();
        // Shared across all versions, not reset for each one; for DM_ANDROID it limits EXPLICIT to
        // the first matching version.
        boolean selectedWorkloadFound = false;

        for (BenchmarkTestVersion testVersion : testVersions) {
            TestRunType testRunType = TestRunType.UNKNOWN;

            // mark the test as explicitly run when a selected workload set has the same
            // benchmark test and preset
            for (WorkloadSetType selectedWorkloadType : selectedWorkloadTypes) {
                // A match needs both an equal preset and an equal benchmark test family.
                if (selectedWorkloadType.getPreset().equals(testVersion.getTestAndPresetType().getPreset()) &&
                        selectedWorkloadType.getBenchmarkTestFamily().equals(testVersion.getTestAndPresetType().getBenchmarkTestFamily())) {
                    // For DM every matching version is EXPLICIT; otherwise only the first matching
                    // version in list order is. Example: sets selecting versions A and B give DM
                    // both EXPLICIT, while DM_ANDROID gets A EXPLICIT and B UNKNOWN.
                    if (product == Product.DM) {
                        testRunType = TestRunType.EXPLICIT;
                    } else if (!selectedWorkloadFound) {
                        testRunType = TestRunType.EXPLICIT;
                    }
                    selectedWorkloadFound = true;
                }
            }

            // Produces one item per version, in input order, so the output mirrors testVersions.
            final BenchmarkTestInfoItem benchmarkTestInfoItem = new BenchmarkTestInfoItem(testVersion, testRunType);
            benchmarkTestInfoItems.add(benchmarkTestInfoItem);
        }
        return benchmarkTestInfoItems;
    }

}
