package com.nornetec.arielle.monitoring;

/**
 * Events a run records in its monitoring data, around each workload's init and work.
 */
public enum BenchmarkEventType {
    UNKNOWN,
    BEGIN_WORKLOAD_INIT,
    BEGIN_WORKLOAD_WORK,
    END_WORKLOAD_WORK,
    END_WORKLOAD_DEINIT;

    public String getName() {
        return name();
    }

    /**
     * UNKNOWN when no event type has this name.
     */
    public static BenchmarkEventType getByName(String name) {
        for (BenchmarkEventType type : values()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
