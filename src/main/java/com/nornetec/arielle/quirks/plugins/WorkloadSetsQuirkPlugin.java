/*
 * Trims a full benchmark XML document so that its <sets> section keeps only the <set> entries
 * whose <name> text equals the name of a workload set listed under <application_info>'s
 * <selected_workloads>. The @QuirkConfig annotation ties it to DM_ANDROID. The document is left
 * unchanged when the root is not <benchmark>, when <application_info> or its <selected_workloads>
 * child is absent, or when there is no <sets> child. The number of removed sets is logged at debug
 * level.
 */
package com.nornetec.arielle.quirks.plugins;

import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.quirks.annotations.QuirkConfig;
import com.nornetec.arielle.serialization.xml.impl.ApplicationInfoDeserializer;
import com.nornetec.arielle.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@QuirkConfig(Product.DM_ANDROID)
public class WorkloadSetsQuirkPlugin extends AbstractTestInfoQuirkPlugin {

    private static final Logger log = LoggerFactory.getLogger(TestInfoWorkloadSetsQuirkPlugin.class);

    @Override
    public void handleQuirk(Document document, Product product) {
        int removed = 0;
        // Documents whose root is not <benchmark> are skipped, because the sets and application
        // info this quirk compares live under that root.
        if (!XmlUtil.isRootElement(document, "benchmark")) {
            // only process full xml
            log.debug("XML Quirk: <{}>, not full xml, test info node not required",
                      "selected_workloads");
            return;
        }
        log.debug("XML Quirk: <{}>", "sets");
        Element benchmark = XmlUtil.getRootElement(document, "benchmark");
        Element applicationInfo = XmlUtil.findSingleChildElement(benchmark, "application_info");
        if (applicationInfo == null || XmlUtil.findSingleChildElement(applicationInfo, "selected_workloads") == null) {
            log.debug("XML Quirk: <{}> - Did nothing", "test_versions");
            return;
        }

        ImmutableSet<WorkloadSetType> selectedWorkloadSets = ApplicationInfoDeserializer.deserializeSelectedWorkloadSets(applicationInfo);

        Element setsNode = XmlUtil.findSingleChildElement(benchmark, "sets");
        if (setsNode != null) {
            // Unselected sets are gathered first and detached in a second loop, so no child is
            // removed while the children of setsNode are being walked.
            List<Element> setsToRemove = new ArrayList<>();
            for (Element element : XmlUtil.getElementChildren(setsNode, "set")) {
                String name = XmlUtil.findSingleChildElement(element, "name").getTextContent();
                // The name comparison is exact and case-sensitive. For example, a set named 'Foo'
                // is kept only if some selected workload set's getName() returns exactly 'Foo'.
                // With an empty selection, every set is removed.
                boolean selected = false;
                for (WorkloadSetType selectedWorkloadSet : selectedWorkloadSets) {
                    if (selectedWorkloadSet.getName().equals(name)) {
                        selected = true;
                    }
                }
                if (!selected) {
                    setsToRemove.add(element);
                }
            }
            for (Element elementToRemove : setsToRemove) {
                setsNode.removeChild(elementToRemove);
                removed++;
            }
        }
        log.debug("XML Quirk: <{}> removed <{}> sets", "sets", removed);
    }
}
