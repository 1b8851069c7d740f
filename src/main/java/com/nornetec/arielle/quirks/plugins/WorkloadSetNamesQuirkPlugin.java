/*
 * Puts "IceStorm" in front of names that start with "Demo" (for example, "Demo2" becomes
 * "IceStormDemo2") in three places of a full benchmark document: each set name, each workload name
 * inside a set, and the name attribute of each selected workload under application_info. A renamed
 * value starts with "IceStorm", not "Demo", so running the quirk again changes nothing more. The
 * two helpers return how many names they changed, and handleQuirk adds the counts only to choose
 * its log message.
 */
package com.nornetec.arielle.quirks.plugins;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.quirks.QuirkPlugin;
import com.nornetec.arielle.quirks.annotations.QuirkConfig;
import com.nornetec.arielle.util.XmlUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Fixes the demo workload set names. It affects both the name of the workload sets and
 * selected workloads.
 * This quirk plugin turns all workload set names from "DemoX" to "IceStormDemoX" and all selected workloads
 * from "DemoX" to "IceStormDemoX".
 *
 * This plugin only applies to the DM-Android product.
 */
@QuirkConfig(Product.DM_ANDROID)
public class WorkloadSetNamesQuirkPlugin implements QuirkPlugin {

    private static final Logger log = LoggerFactory.getLogger(WorkloadSetNamesQuirkPlugin.class);

    private static final String PREFIX_DEMO = "Demo";
    private static final String PREFIX_ICESTORM = "IceStorm";
    private static final String ATTRIBUTE_NAME = "name";

    @Override
    public void handleQuirk(Document xmlDocument, Product product) {
        // Documents with another root element are left untouched.
        if (!XmlUtil.isRootElement(xmlDocument, "benchmark")) {
            // Not a full benchmark xml
            log.debug("XML Quirk: <{}>, not full xml, set names quirk not required", "sets");
            return;
        }

        log.debug("XML Quirk: <{}>", "sets");
        int updateCount = 0;
        Element root = XmlUtil.getRootElement(xmlDocument, "benchmark");
        updateCount += updateSets(root);
        // Sets are handled whether or not application_info exists; selected workloads are handled
        // only when it does.
        Element applicationInfoNode = XmlUtil.findSingleChildElement(root, "application_info");
        if (applicationInfoNode != null) {
            updateCount += updateSelectedWorkloads(applicationInfoNode);
        }

        if (updateCount > 0) {
            log.debug("XML Quirk: <{}> updated <{}> names", "sets", updateCount);
        } else {
            log.debug("XML Quirk: <{}> - Did nothing", "sets");
        }
    }

    private int updateSets(Element root) {
        int updateCount = 0;
        Element sets = XmlUtil.findSingleChildElement(root, "sets");
        if (sets != null) {
            List<Element> setNodes = XmlUtil.getElementChildren(sets, "set");
            for (Element setNode : setNodes) {
                // Each set is expected to carry a name child, and each workload below likewise.
                Element setNameNode = XmlUtil.findSingleChildElement(setNode, "name");
                String name = setNameNode.getTextContent();
                // The check is case-sensitive and on the start only, so "demo1" or "IceDemo" stay
                // as they are.
                if (name.startsWith(PREFIX_DEMO)) {
                    name = PREFIX_ICESTORM + name;
                    setNameNode.setTextContent(name);
                    updateCount++;
                }
                // Workload names are checked even when the set name itself did not change.
                Element workloads = XmlUtil.findSingleChildElement(setNode, "workloads");
                if (workloads != null) {
                    List<Element> workloadNodes = XmlUtil.getElementChildren(workloads, "workload");
                    for (Element workloadNode : workloadNodes) {
                        Element workloadNameNode = XmlUtil.findSingleChildElement(workloadNode, "name");
                        String workloadName = workloadNameNode.getTextContent();
                        if (workloadName.startsWith(PREFIX_DEMO)) {
                            workloadName = PREFIX_ICESTORM + workloadName;
                            workloadNameNode.setTextContent(workloadName);
                            updateCount++;
                        }
                    }
                }
            }
        }
        return updateCount;
    }

    private int updateSelectedWorkloads(Element applicationInfoNode) {
        int updateCount = 0;
        Element selectedWorkloadsNode = XmlUtil.findSingleChildElement(applicationInfoNode, "selected_workloads");
        if (selectedWorkloadsNode != null) {
            List<Element> selectedWorkloadNodes = XmlUtil.getElementChildren(selectedWorkloadsNode, "selected_workload");
            for (Element selectedWorkloadNode : selectedWorkloadNodes) {
                // getAttribute gives an empty string when the attribute is missing, so such nodes
                // never match the prefix and stay unchanged.
                String name = selectedWorkloadNode.getAttribute(ATTRIBUTE_NAME);
                if (name.startsWith(PREFIX_DEMO)) {
                    name = PREFIX_ICESTORM + name;
                    selectedWorkloadNode.setAttribute(ATTRIBUTE_NAME, name);
                    updateCount++;
                }
            }
        }
        return updateCount;
    }
}
