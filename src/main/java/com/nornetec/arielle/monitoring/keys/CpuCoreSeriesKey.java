/*
 * A device key whose header ends with the processor and core indexes. SeriesKeyUtil rebuilds it
 * from six parts, reading the fifth and sixth as those indexes.
 */
package com.nornetec.arielle.monitoring.keys;

import com.nornetec.arielle.monitoring.DataSourceType;
import com.nornetec.arielle.monitoring.SamplingInfo;
import com.nornetec.arielle.monitoring.VariableType;

/**
 * A value of one core of one processor.
 */
public class CpuCoreSeriesKey extends DeviceSeriesKey {
    public static final String PART = "CpuCore";
    private final int cpuIndex;
    private final int coreIndex;

    public CpuCoreSeriesKey(SamplingInfo samplingInfo, DataSourceType dataSource, VariableType variableType, int cpuIndex,
            int coreIndex) {
        super(samplingInfo, dataSource, variableType);
        this.cpuIndex = cpuIndex;
        this.coreIndex = coreIndex;
    }

    @Override
    protected String getPart() {
        return PART;
    }

    @Override
    protected String getSuffix() {
        // Each index is joined with "/", so processor 0 core 3 gives "/0/3". The order must match
        // the part order that SeriesKeyUtil parses.
        return SEPARATOR + cpuIndex + SEPARATOR + coreIndex;
    }
}
