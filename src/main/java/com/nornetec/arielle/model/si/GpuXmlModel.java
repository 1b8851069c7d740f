/*
 * Holds one graphics card's name, vendor, memory size, clocks and driver version, all as unparsed
 * text. The no-argument constructor sets every field to an empty string. GpuzInfoXmlModel builds
 * such an empty card when its list holds none, so readers of its first card get empty strings
 * rather than null.
 */
package com.nornetec.arielle.model.si;

public class GpuXmlModel {

    private final String cardName;
    private final String vendorName;
    private final String memSize;
    private final String clockGpu;
    private final String clockMem;
    private final String driverVer;

    public GpuXmlModel() {
        this("", "", "", "", "", "");
    }

    public GpuXmlModel(String cardName, String vendorName, String memSize, String clockGpu, String clockMem,
            String driverVer) {
        this.cardName = cardName;
        this.vendorName = vendorName;
        this.memSize = memSize;
        this.clockGpu = clockGpu;
        this.clockMem = clockMem;
        this.driverVer = driverVer;
    }

    public String getCardName() {
        return cardName;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getMemSize() {
        return memSize;
    }

    public String getClockGpu() {
        return clockGpu;
    }

    public String getClockMem() {
        return clockMem;
    }

    public String getDriverVer() {
        return driverVer;
    }
}
