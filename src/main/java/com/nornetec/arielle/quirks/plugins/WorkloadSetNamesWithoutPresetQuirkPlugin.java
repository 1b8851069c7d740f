/*
 * Renames workload sets in a benchmark document in four places: the test attribute of each
 * test_version, set and workload names under sets, the name attribute of each selected_workload,
 * and result names. collectCustomWorkloads first records which selected workloads use the custom
 * preset, keyed by the names found in the file, and the four update methods share that map.
 * getNewName gives a custom workload the custom preset short name and otherwise maps an old name
 * through REMAPPED_NAMES. getNewTestName and updateResults match tests and results to custom sets
 * by test family and preset, and getCustomPresetName builds each custom-preset name.
 */
package com.nornetec.arielle.quirks.plugins;

import com.google.common.collect.ImmutableMap;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.quirks.QuirkPlugin;
import com.nornetec.arielle.quirks.annotations.QuirkConfig;
import com.nornetec.arielle.util.WorkloadSetTypeUtil;
import com.nornetec.arielle.util.XmlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Updates old workload set names to the new format in test versions, sets, selected workloads and results.
 *  1.)  Names without a preset:
 *     Old format: CloudGateDemo
 *     New format: CloudGateDemoP
 *  2.) Workloads with the custom preset get the custom preset name in place of their preset suffix.
 *
 */
@QuirkConfig(value = Product.DM)
public class WorkloadSetNamesWithoutPresetQuirkPlugin implements QuirkPlugin {
    private static final Logger log = LoggerFactory.getLogger(WorkloadSetNamesWithoutPresetQuirkPlugin.class);

    /**
     * Compared with each selected_workload's preset attribute by exact, case-sensitive equality.
     */
    private static final String PRESET_CUSTOM = "custom";

    /**
     * Filled once by the static block below and not read afterwards; buildReverseMapping uses its
     * own local builder of the same name.
     */
    private static ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

    // Old name -> name with the P preset suffix
    private static final ImmutableMap<String, String> REMAPPED_NAMES;

    static {
        builder.put("CloudGateGt1", "CloudGateGt1P");
        builder.put("CloudGateGt2", "CloudGateGt2P");
        builder.put("CloudGatePhysics", "CloudGatePhysicsP");
        builder.put("CloudGateDemo", "CloudGateDemoP");
        builder.put("ArkanGt1", "ArkanGt1P");
        builder.put("ArkanGt2", "ArkanGt2P");
        builder.put("ArkanPhysics", "ArkanPhysicsP");
        builder.put("ArkanDemo", "ArkanDemoP");
        // This block has to run before REVERSE_REMAPPED_NAMES is initialised, which holds because
        // static initialisers run in textual order; with that field placed above,
        // buildReverseMapping would receive a null map.
        REMAPPED_NAMES = builder.build();
    }

    // Name with the P preset suffix -> old name
    public static final ImmutableMap<String, String> REVERSE_REMAPPED_NAMES = buildReverseMapping(REMAPPED_NAMES);


    /**
     * Swaps keys and values; the Guava builder rejects duplicate keys when built, so every value
     * in the input must be distinct, as the eight new names are.
     */
    static private ImmutableMap<String, String> buildReverseMapping(ImmutableMap<String, String> remapped) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        for (String key : remapped.keySet()) {
            String value = remapped.get(key);
            builder.put(value, key);
        }
        return builder.build();
    }

    @Override
    public void handleQuirk(Document xmlDocument, Product product) {
        log.debug("XML Quirk: <{}>", "sets");

        int updateCount = 0;
        Element root = XmlUtil.getRootElement(xmlDocument, "benchmark");

        if (root != null) {
            // Collected before updateSelectedSets renames selected_workload names, so the keys are
            // the names as they stood in the file and still match the names the other updates
            // read.
            Map<String, String> customNameMap = collectCustomWorkloads(root);
            updateCount += updateTestVersions(root, customNameMap);
            updateCount += updateSets(root, customNameMap);
            updateCount += updateSelectedSets(root, customNameMap);
            updateCount += updateResults(root, customNameMap);
        }

        if (updateCount > 0) {
            log.debug("XML Quirk: <{}> updated <{}> names", "sets", updateCount);
        } else {
            log.debug("XML Quirk: <{}> - Did nothing", "test_versions");
        }
    }

    /**
     * Collects the names of the selected workloads that use the custom preset.
     *
     * @return map of each custom workload name to itself
     */
    private Map<String, String> collectCustomWorkloads(Element root) {
        // Value equals key; getNewTestName iterates the values and the other methods use the keys,
        // so both see the same names.
        Map<String, String> workloadNameMap = new HashMap<>();

        Element applicationInfo = XmlUtil.findSingleChildElement(root, "application_info");
        if (applicationInfo != null) {
            Element selectedWorkloads = XmlUtil.findSingleChildElement(applicationInfo, "selected_workloads");

            if (selectedWorkloads != null) {
                List<Element> selectWorkloadList = XmlUtil.getElementChildren(selectedWorkloads, "selected_workload");

                for (Element selectedWorkload : selectWorkloadList) {

                    String preset = selectedWorkload.getAttribute("preset");
                    String name = selectedWorkload.getAttribute("name");

                    // A missing preset attribute reads as an empty string and is not treated as
                    // custom.
                    if (preset.equals(PRESET_CUSTOM)) {
                        workloadNameMap.put(name, name);
                    }
                }
            }
        }
        return workloadNameMap;
    }

    private int updateTestVersions(Element root, Map<String, String> customNameMap) {
        int updateCount = 0;
        Element applicationInfoNode = XmlUtil.findSingleChildElement(root, "application_info");

        if (applicationInfoNode != null) {
            Element testVersionsNode = XmlUtil.findSingleChildElement(applicationInfoNode, "test_versions");
            if (testVersionsNode != null) {

                List<Element> testVersionNodes = XmlUtil.getElementChildren(testVersionsNode, "test_version");

                for (Element testVersion : testVersionNodes) {
                    String name = testVersion.getAttribute("test");

                    // Null leaves the attribute as it is: the test name is unknown or no custom
                    // set shares its family and preset.
                    String foundName = getNewTestName(name, customNameMap);
                    if (foundName != null) {
                        updateCount++;
                        testVersion.setAttribute("test", foundName);
                    }
                }
            }
        }
        return updateCount;
    }

    private int updateResults(Element root, Map<String, String> customNameMap) {
        int updateCount = 0;
        Element resultsNode = XmlUtil.findSingleChildElement(root, "results");
        if (resultsNode != null) {
            List<Element> resultNodes = XmlUtil.getElementChildren(resultsNode, "result");

            for (Element resultNode : resultNodes) {
                Element nameNode = XmlUtil.findSingleChildElement(resultNode, "name");
                String name = nameNode.getTextContent();

                // Known result types are renamed only when a custom set matches them; unknown ones
                // fall to the SKY_DIVER prefix rule below.
                ResultType type = ResultType.getByCamelCaseName(name);
                if (type != ResultType.UNKNOWN) {
                    for (String customName : customNameMap.keySet()) {

                        // An old name is swapped for its P-suffixed form first, so
                        // WorkloadSetTypeUtil looks up the new-format name.
                        if (this.fixName(customName)) {
                            customName = REMAPPED_NAMES.get(customName);
                        }

                        WorkloadSetType customSet = WorkloadSetTypeUtil.getByName(customName);
                        if (customSet != WorkloadSetTypeEnum.UNKNOWN) {
                            // A match needs the same preset and a result whose test families
                            // include the set's family.
                            if (customSet.getPreset() == type.getPreset()) {
                                if (type.getBenchmarkTests().contains(customSet.getBenchmarkTestFamily())) {
                                    updateCount++;
                                    // Each match rewrites from the original name text, so several
                                    // matching custom sets write the same value, but each adds to
                                    // the count; results take the full custom preset name where
                                    // tests and sets take the short name.
                                    String newName = getCustomPresetName(name, Preset.CUSTOM.getName());
                                    nameNode.setTextContent(newName);
                                }
                            }
                        }
                    }
                } else { // Unknown result type: only Sky Diver names are updated
                    // Any result name starting with the SKY_DIVER camel-case name gets the custom
                    // suffix, whether or not a custom workload was selected.
                    if (name.startsWith(BenchmarkTestFamily.SKY_DIVER.getCamelCaseName())) {
                        updateCount++;
                        String newName = getCustomPresetName(name, Preset.CUSTOM.getName());
                        nameNode.setTextContent(newName);
                    }
                }
            }
        }
        return updateCount;
    }


    private int updateSelectedSets(Element root, Map<String, String> customNameMap) {
        int updateCount = 0;
        Element applicationInfo = XmlUtil.findSingleChildElement(root, "application_info");
        if (applicationInfo != null) {
            Element selectedWorkloads = XmlUtil.findSingleChildElement(applicationInfo, "selected_workloads");

            if (selectedWorkloads != null) {
                List<Element> selectWorkloadList = XmlUtil.getElementChildren(selectedWorkloads, "selected_workload");

                for (Element selectedWorkload : selectWorkloadList) {
                    String name = selectedWorkload.getAttribute("name");
                    // Through getNewName a custom workload takes the custom short name in
                    // preference to the P remapping.
                    String newName = getNewName(name, customNameMap);
                    if (newName != null) {
                        updateCount++;
                        selectedWorkload.setAttribute("name", newName);
                    }
                }
            }
        }
        return updateCount;
    }

    /**
     * Linear search by getName over every constant; if several share a name the last one wins, and
     * no match yields UNKNOWN.
     */
    private WorkloadSetTypeEnum getWorkloadSetTypeByCamelCaseName(String workloadName) {

        WorkloadSetTypeEnum foundName = WorkloadSetTypeEnum.UNKNOWN;

        for (WorkloadSetTypeEnum enums : WorkloadSetTypeEnum.values()) {
            if (enums.getName().equals(workloadName)) {
                foundName = enums;
            }
        }
        return foundName;
    }

    private String getNewTestName(String testName, Map<String, String> customNameMap) {
        String newName = null;
        TestAndPresetType testAndPresetType = TestAndPresetType.getByCamelCaseName(testName);
        if (testAndPresetType == TestAndPresetType.UNKNOWN) {
            log.error("unknown BenchmarkTest {} ", testName);
        } else {

            // Every custom set is compared with this test; newName depends only on testName, so
            // several matches give the same result.
            for (String customSetName : customNameMap.values()) {

                // Transcode
                String transcodeName = getNewName(customSetName, null);
                // With a null map getNewName only applies REMAPPED_NAMES, so "ArkanGt1" becomes
                // "ArkanGt1P"; a name without a remapping comes back null and is looked up as it
                // is.
                if (transcodeName == null) {
                    transcodeName = customSetName;
                }

                //Find the testAndPreset type
                WorkloadSetTypeEnum customWorkloadSetType = getWorkloadSetTypeByCamelCaseName(transcodeName);
                // An unknown custom set is logged and skipped, and the remaining sets are still
                // checked.
                if (customWorkloadSetType == WorkloadSetTypeEnum.UNKNOWN) {
                    log.error("unknown WorkloadSetType {} ", customSetName);
                } else {
                    // Same test family and preset => use the custom preset name
                    if (customWorkloadSetType.getBenchmarkTestFamily() == testAndPresetType.getBenchmarkTestFamily()) {
                        // Family and preset must both equal the test's; otherwise newName keeps
                        // the value from an earlier match, or null.
                        if (customWorkloadSetType.getPreset() == testAndPresetType.getPreset()) {
                            String presetName = Preset.CUSTOM.getShortName();
                            newName = getCustomPresetName(testName, presetName);
                        }
                    }
                }
            }
        }
        return newName;
    }


    /**
     * Tries to get new workload name, based on the name.
     */
    private String getNewName(String setName, Map<String, String> customNameMap) {
        String foundName = null;

        //Important! The order matters!

        if (customNameMap != null && customNameMap.containsKey(setName)) {
            // This check must come before the remapping: a custom workload named like an old
            // entry, such as "ArkanDemo", gets the custom short name rather than "ArkanDemoP".
            String presetName = Preset.CUSTOM.getShortName();
            foundName = getCustomPresetName(setName, presetName);
        } else if (this.fixName(setName)) {
            foundName = REMAPPED_NAMES.get(setName);  // 1 to 1 match.
        }
        return foundName;
    }

    /**
     * Returns testName with its preset suffix replaced by shortName, or with shortName simply
     * appended when it ends with no non-default preset short name.
     */
    private String getCustomPresetName(String testName, String shortName) {
        boolean isModified = false;

        // DEFAULT is skipped, so its short name never counts as a suffix to replace.
        for (Preset preset : Preset.values()) {
            if (preset == Preset.DEFAULT) {
                continue; //ignore
            }

            // The loop does not stop at a match; it only records whether any suffix matched.
            if (testName.endsWith(preset.getShortName())) {
                isModified = true;
            }
        }

        if (isModified) {
            // Exactly one trailing character is dropped before shortName is appended; for example,
            // if some non-default short name ends "CloudGateGt1P", the result is "CloudGateGt1"
            // followed by shortName.
            testName = testName.substring(0, testName.length() - 1);
            testName += shortName;
        } else {
            testName += shortName;
        }
        return testName;
    }

    private int updateSets(Element root, Map<String, String> customNameMap) {
        int updateCount = 0;
        Element sets = XmlUtil.findSingleChildElement(root, "sets");
        if (sets != null) {
            List<Element> setNodes = XmlUtil.getElementChildren(sets, "set");
            for (Element setNode : setNodes) {

                Element setNameNode = XmlUtil.findSingleChildElement(setNode, "name");
                String name = setNameNode.getTextContent();
                // A set is renamed when its name is a custom workload or an old-format name.
                String foundName = getNewName(name, customNameMap);

                if (foundName != null) {
                    updateCount++;
                    name = foundName;
                    setNameNode.setTextContent(name);

                    // Workloads are visited only inside a renamed set, and their renames do not
                    // add to the count.
                    Element workloads = XmlUtil.findSingleChildElement(setNode, "workloads");
                    if (workloads != null) {
                        List<Element> workloadNodes = XmlUtil.getElementChildren(workloads, "workload");
                        for (Element workloadNode : workloadNodes) {
                            Element workloadNameNode = XmlUtil.findSingleChildElement(workloadNode, "name");
                            String workloadName = workloadNameNode.getTextContent();

                            // Find new Workload name
                            String workloadNewName = getNewName(workloadName, customNameMap);
                            if (workloadNewName != null) {
                                workloadNameNode.setTextContent(workloadNewName);
                            }
                        }
                    }
                }
            }
        }
        return updateCount;
    }

    // True if the name has an old-format remapping
    private boolean fixName(String inName) {
        // Exact, case-sensitive key lookup.
        return REMAPPED_NAMES.containsKey(inName);
    }
}
