/*
 * Holds six strings that describe one memory module, all fixed at construction and read through
 * getters. toString is the only logic: it maps the numeric moduleType code to a memory type name
 * and joins all fields into one line, adding unit suffixes after size, frequency and transfer
 * rate.
 */
package com.nornetec.arielle.model.si;

public class CpuIdSpdModuleXmlModel {

    private final String manufacturer;
    private final String moduleSpecification;
    private final String moduleSize;
    private final String moduleType;
    private final String marketingFrequency;
    private final String maxTransferRate;

    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * Every field starts as an empty string, so toString on a default instance takes the
     * empty-moduleType branch and yields " MB  () MHz MB/s".
     */
    public CpuIdSpdModuleXmlModel() {
        this("", "", "", "", "", "");
    }

    public CpuIdSpdModuleXmlModel(String manufacturer, String moduleSpecification, String moduleSize,
            String moduleType, String marketingFrequency, String maxTransferRate) {
        this.manufacturer = manufacturer;
        this.moduleSpecification = moduleSpecification;
        this.moduleSize = moduleSize;
        this.moduleType = moduleType;
        this.marketingFrequency = marketingFrequency;
        this.maxTransferRate = maxTransferRate;
    }

    public String getModuleSpecification() {
        return moduleSpecification;
    }

    public String getModuleSize() {
        return moduleSize;
    }

    public String getModuleType() {
        return moduleType;
    }

    public String getMarketingFrequency() {
        return marketingFrequency;
    }

    public String getMaxTransferRate() {
        return maxTransferRate;
    }

    @Override
    public String toString() {
        String moduleTypeTxt;
        // When not null or empty, moduleType must be a decimal integer string, or Integer.parseInt
        // throws NumberFormatException.
        if (moduleType != null && !moduleType.isEmpty()) {
            // Codes 7 and 8 both map to DDR2 and 9 maps to DDR3; any other parsed number, such as
            // 0 or 10, gives UNKNOWN.
            switch (Integer.parseInt(moduleType)) {
                case 1:
                    moduleTypeTxt = "SPM";
                    break;
                case 2:
                    moduleTypeTxt = "RDRAM";
                    break;
                case 3:
                    moduleTypeTxt = "EDO";
                    break;
                case 4:
                    moduleTypeTxt = "FPM";
                    break;
                case 5:
                    moduleTypeTxt = "SDRAM";
                    break;
                case 6:
                    moduleTypeTxt = "DDR";
                    break;
                case 9:
                    moduleTypeTxt = "DDR3";
                    break;
                case 7:
                case 8:
                    moduleTypeTxt = "DDR2";
                    break;
                default:
                    moduleTypeTxt = "UNKNOWN";
                    break;
            }
        } else {
            // A null or empty moduleType leaves the type slot blank rather than printing UNKNOWN.
            moduleTypeTxt = "";
        }

        // Units are added here, not stored in the fields: size "4096", type "9", frequency "800"
        // and rate "6400" print after the manufacturer as "4096MB DDR3 (...) 800MHz 6400MB/s".
        return String.format("%s %sMB %s (%s) %sMHz %sMB/s", manufacturer, moduleSize, moduleTypeTxt,
                moduleSpecification, marketingFrequency, maxTransferRate);
    }
}
