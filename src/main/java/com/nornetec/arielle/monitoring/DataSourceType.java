/*
 * Lists monitoring data sources, each with a display name and a short name. The short name is what
 * toString writes and what findByName matches, so it is the form that round-trips through text.
 */
package com.nornetec.arielle.monitoring;

/**
 * The DataSourceType enum type holds values that indicating the data source interface the monitoring data is taken
 */
public enum DataSourceType {
    UNKNOWN("Unknown", ""),
    CPU_ID("CpuZ", "CPUID"),
    GPU_Z("GPU-Z", "GPUZ"),
    BENCHMARK("", "BM"),
    NV_API("Nvidia API", "NVAPI"),
    ADL_API("AMD_API", "ADL"),
    ROOT_COLLECTOR("SystemInfo", "RootCollector");

    private final String uiName;
    private final String name;

    DataSourceType(String uiName, String name) {
        this.uiName = uiName;
        this.name = name;
    }

    /**
     * Matches the short name case-sensitively, not the constant or display name; a null or
     * unmatched name returns UNKNOWN.
     */
    public static DataSourceType findByName(String name) {
        for (DataSourceType type : DataSourceType.values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return DataSourceType.UNKNOWN;
    }

    public String getUiName() {
        return uiName;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
