/*
 * Builds benchmark/test_info/workload_sets for PCMark 8 from the older benchmark/sets list, adding
 * one workload_set per set name in order. Names that resolve to a deprecated workload set type get
 * the document's compute-mode short name appended, and all other names are copied unchanged. The
 * new node is written only when test_info has no workload_sets yet, and it goes under the
 * test_info node shared through the base class.
 */
package com.nornetec.arielle.quirks.plugins;

import static com.nornetec.arielle.util.XmlUtil.findSingleChildElement;
import static com.nornetec.arielle.util.XmlUtil.getElementChildren;

import com.nornetec.arielle.model.types.DeprecatedWorkloadSetTypes;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.quirks.annotations.QuirkConfig;
import com.nornetec.arielle.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts the workload sets from the <code>sets</code> node to
 * benchmark/test_info/workload_sets.
 *
 */
@QuirkConfig(Product.PCMARK_8)
public class TestInfoWorkloadSetsPcm8QuirkPlugin extends AbstractTestInfoQuirkPlugin {

    private static final Logger log = LoggerFactory.getLogger(TestInfoWorkloadSetsPcm8QuirkPlugin.class);
    private static final String USERSETTING_COMPUTE_MODE = "usersetting_compute_mode";
    private static final String COMPUTE_MODE_CONVENTIONAL = "conventional";

    @Override
    public void handleQuirk(Document document, Product product) {
        log.debug("XML Quirk: <{}>", "sets");

        Element benchmarkNode = null;
        try {
            // A root other than benchmark makes this throw IllegalArgumentException; the exception
            // is logged and the document is left unchanged.
            benchmarkNode = XmlUtil.getRootElement(document, "benchmark");
        } catch (IllegalArgumentException e) {
            log.warn("Benchmark node not found!", e);
        }
        if (benchmarkNode != null) {
            // Read once before the loop, so the same suffix applies to every deprecated set.
            String mode = getComputeMode(document, findSingleChildElement(benchmarkNode,
                    "application_info"));

            Element setsNode = findSingleChildElement(benchmarkNode, "sets");
            List<String> newWorkloadSynonyms = new ArrayList<String>();
            if (setsNode != null) {
                for (Element setElement : getElementChildren(setsNode, "set")) {
                    Element nameElement = findSingleChildElement(setElement, "name");
                    String name = nameElement.getTextContent();
                    WorkloadSetType wstype = getWorkloadSetTypeByName(name);
                    // Example: a deprecated type's name N in conventional mode becomes N + the
                    // conventional short name, while an unresolved name N stays N.
                    if (wstype == null) {
                        // this must have a custom name so just use the old name
                        newWorkloadSynonyms.add(name);
                    } else if (DeprecatedWorkloadSetTypes.DEPRECATED_WORKLOAD_SET_TYPES_TO_GOOD_TYPES.containsKey(wstype)) {
                        name = name + mode;
                        newWorkloadSynonyms.add(name);
                    } else {
                        newWorkloadSynonyms.add(name);
                    }
                }

                // test_info is fetched or created whenever a sets node exists, even if
                // workload_sets is already present and nothing more is written.
                final Element testInfoNode = findOrCreateTestInfoNode(document, benchmarkNode);

                // An existing workload_sets is left as it is, so running the quirk again adds no
                // duplicates.
                if (findSingleChildElement(testInfoNode, "workload_sets") == null) {
                    final Element workloadSetsNode = document.createElement("workload_sets");
                    testInfoNode.appendChild(workloadSetsNode);

                    for (String workloadSetName : newWorkloadSynonyms) {
                        final Element workloadSetNode = document.createElement("workload_set");
                        workloadSetNode.setAttribute("name", workloadSetName);
                        workloadSetsNode.appendChild(workloadSetNode);
                    }
                    log.debug("XML Quirk: Created <{}> from <{}>", "workload_sets", "sets");
                    return;
                }
            }
        }
        log.debug("XML Quirk: <{}> - Did nothing", "test_versions");
    }

    private WorkloadSetType getWorkloadSetTypeByName(String name) {
        WorkloadSetType found = null;
        // Scans every value without stopping, so with duplicate names the last match wins; with no
        // match the result is null.
        for (WorkloadSetType type : WorkloadSetTypeEnum.values()) {
            if (type.getName().equals(name)) {
                found = type;
            }
        }
        return found;
    }

    private String getComputeMode(Document document, Element applicationInfoNode) {
        // Only conventional changes the accelerated default, and the loop stops at the first
        // conventional entry; custom and any other value leave the default in place.
        String computeMode = Preset.ACCELERATED.getShortName();

        for (Element infoElement : getElementChildren(applicationInfoNode, "info")) {
            String name = findSingleChildElement(infoElement, "name").getTextContent();

            if (name.equals(USERSETTING_COMPUTE_MODE)) {
                String value = findSingleChildElement(infoElement, "value").getTextContent();
                if (value.equals(COMPUTE_MODE_CONVENTIONAL)) {
                    computeMode = Preset.CONVENTIONAL.getShortName();
                    break;
                }
            }
        }
        return computeMode;
    }

}
