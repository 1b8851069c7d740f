/*
 * Holds one processor's details as text plus its list of cores; the clock and the core count stay
 * unparsed strings. The no-argument constructor gives empty strings and an empty core list, and
 * CpuIdInfoXmlModel returns such a processor when it has none.
 */
package com.nornetec.arielle.model.si;

import com.google.common.collect.ImmutableList;

public class CpuIdProcessorXmlModel {

    private final String processorSpecification;
    private final String stockClockFrequency;
    /**
     * Stored separately from cores and not derived from that list's size.
     */
    private final String coreCount;
    private final String processorPackage;
    private final ImmutableList<CoreXmlModel> cores;

    public CpuIdProcessorXmlModel() {
        this("", "", "", "", ImmutableList.<CoreXmlModel>of());
    }

    public CpuIdProcessorXmlModel(String processorSpecification, String stockClockFrequency, String coreCount,
            String processorPackage, ImmutableList<CoreXmlModel> cores) {
        this.processorSpecification = processorSpecification;
        this.stockClockFrequency = stockClockFrequency;
        this.coreCount = coreCount;
        this.processorPackage = processorPackage;
        this.cores = cores;
    }

    public String getProcessorSpecification() {
        return processorSpecification;
    }

    public String getStockClockFrequency() {
        return stockClockFrequency;
    }

    public String getCoreCount() {
        return coreCount;
    }

    public String getProcessorPackage() {
        return processorPackage;
    }

    public ImmutableList<CoreXmlModel> getCores() {
        return cores;
    }
}
