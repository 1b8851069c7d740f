/*
 * Groups the processor list, motherboard and memory module info of one system information document
 * into an immutable model. The no-argument constructor fills each part with an empty default, so
 * none of its parts are null.
 */
package com.nornetec.arielle.model.si;

import com.google.common.collect.ImmutableList;

/**
 * Processors, motherboard and memory modules. Without processors the single processor is an
 * empty one.
 */
public class CpuIdInfoXmlModel {

    private final ImmutableList<CpuIdProcessorXmlModel> processors;
    private final CpuIdMotherboardXmlModel motherboard;
    private final CpuIdSpdInfoXmlModel spdInfo;

    public CpuIdInfoXmlModel() {
        this(ImmutableList.<CpuIdProcessorXmlModel>of(), new CpuIdMotherboardXmlModel(), new CpuIdSpdInfoXmlModel());
    }

    public CpuIdInfoXmlModel(ImmutableList<CpuIdProcessorXmlModel> processors, CpuIdMotherboardXmlModel motherboard,
            CpuIdSpdInfoXmlModel spdInfo) {
        this.processors = processors;
        this.motherboard = motherboard;
        this.spdInfo = spdInfo;
    }

    /**
     * When the list is empty, each call builds a new empty processor, so two calls return
     * different objects. Otherwise the list's first entry is returned and any later entries are
     * ignored.
     */
    public CpuIdProcessorXmlModel getSingleProcessors() {
        return processors.isEmpty() ? new CpuIdProcessorXmlModel() : processors.get(0);
    }

    public ImmutableList<CpuIdProcessorXmlModel> getProcessors() {
        return processors;
    }

    public CpuIdMotherboardXmlModel getMotherboard() {
        return motherboard;
    }

    public CpuIdSpdInfoXmlModel getSpdInfo() {
        return spdInfo;
    }
}
