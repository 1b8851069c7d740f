/*
 * Builds a SystemInfoXmlModel from a desktop system information DOM. It collects gpu elements,
 * processor elements with their core entries, and spd_module elements into immutable lists, then
 * reads the first motherboard, operating_system and system_drive element. The three helpers share
 * one rule: a missing element or value yields an empty string rather than null.
 */
package com.nornetec.arielle.serialization.xml.impl;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.si.CoreXmlModel;
import com.nornetec.arielle.model.si.CpuIdInfoXmlModel;
import com.nornetec.arielle.model.si.CpuIdMotherboardXmlModel;
import com.nornetec.arielle.model.si.CpuIdProcessorXmlModel;
import com.nornetec.arielle.model.si.CpuIdSpdInfoXmlModel;
import com.nornetec.arielle.model.si.CpuIdSpdModuleXmlModel;
import com.nornetec.arielle.model.si.GpuXmlModel;
import com.nornetec.arielle.model.si.GpuzInfoXmlModel;
import com.nornetec.arielle.model.si.OperatingSystemInfoXmlModel;
import com.nornetec.arielle.model.si.SystemDriveXmlModel;
import com.nornetec.arielle.model.si.SystemInfoXmlModel;
import com.nornetec.arielle.serialization.SystemInfoXmlSerializer;
import com.nornetec.arielle.util.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a desktop system information document:
 * {@code <system_info version=".."><gpuz><gpu>..</gpu></gpuz><cpuid><processor>..<core>..</core>
 * </processor><motherboard>..</motherboard><spd_module>..</spd_module></cpuid>
 * <operating_system>..</operating_system><system_drive><name>..</name></system_drive></system_info>},
 * each value a child element named after the model's field (card_name, driver_ver, ...). A missing
 * value is empty; no document gives SystemInfoXmlModel.EMPTY_INSTANCE.
 */
public class JavaxDomSystemInfoXmlSerializerImpl implements SystemInfoXmlSerializer {

    @Override
    public SystemInfoXmlModel deserializeDocument(Document document) {
        // A null document short-circuits to the shared empty model instead of being read.
        if (document == null) {
            return SystemInfoXmlModel.EMPTY_INSTANCE;
        }
        // The root's own name is not checked; only its version attribute is read, and DOM
        // getAttribute returns an empty string when that attribute is absent.
        Element root = document.getDocumentElement();

        ImmutableList.Builder<GpuXmlModel> gpus = ImmutableList.builder();
        // getElementsByTagName matches descendants at any depth in document order, so gpu elements
        // are found wherever they sit under the root, not only under gpuz.
        for (Element gpu : elements(root, "gpu")) {
            gpus.add(new GpuXmlModel(text(gpu, "card_name"), text(gpu, "vendor_name"), text(gpu, "mem_size"),
                    text(gpu, "clock_gpu"), text(gpu, "clock_mem"), text(gpu, "driver_ver")));
        }

        ImmutableList.Builder<CpuIdProcessorXmlModel> processors = ImmutableList.builder();
        for (Element processor : elements(root, "processor")) {
            ImmutableList.Builder<CoreXmlModel> cores = ImmutableList.builder();
            // Searching from the processor element keeps each processor's cores to its own
            // subtree.
            for (Element core : elements(processor, "core")) {
                cores.add(new CoreXmlModel(text(core, "thread_count")));
            }
            processors.add(new CpuIdProcessorXmlModel(text(processor, "processor_specification"),
                    text(processor, "stock_clock_frequency"), text(processor, "core_count"),
                    text(processor, "processor_package"), cores.build()));
        }

        ImmutableList.Builder<CpuIdSpdModuleXmlModel> modules = ImmutableList.builder();
        for (Element module : elements(root, "spd_module")) {
            modules.add(new CpuIdSpdModuleXmlModel(text(module, "manufacturer"), text(module, "module_specification"),
                    text(module, "module_size"), text(module, "module_type"), text(module, "marketing_frequency"),
                    text(module, "max_transfer_rate")));
        }

        // Only the first match in document order is used. If there is none, the element is null
        // and text() turns every value read from it into an empty string.
        Element motherboard = first(root, "motherboard");
        Element os = first(root, "operating_system");
        Element drive = first(root, "system_drive");
        return new SystemInfoXmlModel(root.getAttribute("version"),
                new GpuzInfoXmlModel(gpus.build()),
                new CpuIdInfoXmlModel(processors.build(),
                        new CpuIdMotherboardXmlModel(text(motherboard, "mainboard_vendor"), text(motherboard, "mainboard_model")),
                        new CpuIdSpdInfoXmlModel(modules.build())),
                new OperatingSystemInfoXmlModel(text(os, "name"), text(os, "windows_environment")),
                new SystemDriveXmlModel(text(drive, "name")));
    }

    /**
     * Copies the live NodeList into an immutable list; the cast holds because tag-name matches are
     * always elements.
     */
    private static ImmutableList<Element> elements(Element parent, String name) {
        ImmutableList.Builder<Element> builder = ImmutableList.builder();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            builder.add((Element) nodes.item(i));
        }
        return builder.build();
    }

    private static Element first(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element parent, String name) {
        Element child = parent == null ? null : XmlUtil.findSingleChildElement(parent, name);
        // Values are trimmed, so surrounding whitespace such as indentation does not reach the
        // model, and an absent child or parent gives an empty string.
        return child == null ? "" : child.getTextContent().trim();
    }
}
