/*
 * Wraps the list of memory module entries (spdModules) of a system. The no-argument form gives an
 * empty list rather than null.
 */
package com.nornetec.arielle.model.si;

import com.google.common.collect.ImmutableList;

public class CpuIdSpdInfoXmlModel {

    private final ImmutableList<CpuIdSpdModuleXmlModel> spdModules;

    public CpuIdSpdInfoXmlModel() {
        this(ImmutableList.<CpuIdSpdModuleXmlModel>of());
    }

    public CpuIdSpdInfoXmlModel(ImmutableList<CpuIdSpdModuleXmlModel> spdModules) {
        this.spdModules = spdModules;
    }

    public ImmutableList<CpuIdSpdModuleXmlModel> getSpdModules() {
        return spdModules;
    }
}
