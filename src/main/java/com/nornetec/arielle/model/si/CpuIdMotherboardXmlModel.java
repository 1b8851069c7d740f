/*
 * Holds the mainboard's vendor and model as text. The no-argument constructor sets both to empty
 * strings; the empty CpuIdInfoXmlModel is built with it.
 */
package com.nornetec.arielle.model.si;

public class CpuIdMotherboardXmlModel {

    private final String mainboardVendor;
    private final String mainboardModel;

    public CpuIdMotherboardXmlModel() {
        this("", "");
    }

    public CpuIdMotherboardXmlModel(String mainboardVendor, String mainboardModel) {
        this.mainboardVendor = mainboardVendor;
        this.mainboardModel = mainboardModel;
    }

    public String getMainboardVendor() {
        return mainboardVendor;
    }

    public String getMainboardModel() {
        return mainboardModel;
    }
}
