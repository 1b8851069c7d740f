package com.nornetec.arielle.quirks.plugins;

import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.quirks.annotations.QuirkConfig;
import com.nornetec.arielle.serialization.xml.impl.ApplicationInfoDeserializer;
import com.nornetec.arielle.serialization.xml.impl.TestInfoSerializer;
import com.nornetec.arielle.util.XmlUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Moves the selected workloads of the application info into the test info.
 *
 * <pre>
 *    &lt;benchmark&gt;
 *        ...
 *        &lt;application_info&gt;
 *            &lt;selected_workloads&gt;
 *                ...
 *            &lt;/selected_workloads&gt;
 *        &lt;/application_info&gt;
 *        ...
 *    &lt;/benchmark&gt;
 * </pre>
 *
 * into
 *
 * <pre>
 *    &lt;benchmark&gt;
 *          ...
 *          &lt;application_info&gt;
 *          &lt;/application_info&gt;
 *          ...
 *          &lt;test_info&gt;
 *              ...
 *              &lt;workload_sets&gt;
 *                  ...
 *              &lt;/workload_sets&gt;
 *          &lt;/test_info&gt;
 *    &lt;/benchmark&gt;
 * </pre>
 *
 * The workload sets node is only added when there are selected workload sets.
 */
@QuirkConfig({Product.DM_ANDROID, Product.DM})
public class TestInfoWorkloadSetsQuirkPlugin extends AbstractTestInfoQuirkPlugin {

    private static final Logger log = LoggerFactory.getLogger(TestInfoWorkloadSetsQuirkPlugin.class);

    @Override
    public void handleQuirk(Document xmlDocument, Product product) {

        // Fragments without a benchmark root have no place for a test info node, so they are left
        // unchanged.
        if (!XmlUtil.isRootElement(xmlDocument, "benchmark")) {
            // Not a full benchmark xml, test info quirk not required
            log.debug("XML Quirk: <{}>, not full xml, test info node not required", "selected_workloads");
            return;
        }

        log.debug("XML Quirk: <{}>", "selected_workloads");

        Element rootElement = XmlUtil.getRootElement(xmlDocument, "benchmark");

        Element applicationInfoNode = XmlUtil.findSingleChildElement(rootElement, "application_info");
        if (applicationInfoNode != null) {
            Element selectedWorkloadsNode = XmlUtil.findSingleChildElement(applicationInfoNode, "selected_workloads");
            if (selectedWorkloadsNode != null) {
                // The sets are read from the application info node, so this has to run before
                // selected_workloads is detached below.
                ImmutableSet<WorkloadSetType> workloadSets = ApplicationInfoDeserializer.deserializeSelectedWorkloadSets(applicationInfoNode);

                // An empty selection adds nothing and does not create a test info node.
                if (!workloadSets.isEmpty()) {
                    Element testInfoNode = findOrCreateTestInfoNode(xmlDocument, rootElement);
                    testInfoNode.appendChild(TestInfoSerializer.serializeWorkloadSetTypes(xmlDocument, workloadSets));
                }

                // The old node is removed even when no sets were moved. A second run then finds
                // nothing and does nothing.
                log.debug("XML Quirk: <{}> converted to <{}>", "selected_workloads", "test_info");
                // Remove the old node
                applicationInfoNode.removeChild(selectedWorkloadsNode);
                return;
            }
        }

        log.debug("XML Quirk: <{}> - Did nothing", "test_versions");
    }

}
