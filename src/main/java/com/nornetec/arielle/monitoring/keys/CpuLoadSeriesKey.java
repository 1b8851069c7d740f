/*
 * A device key whose header ends with one processor index. SeriesKeyUtil rebuilds it from five
 * parts, parsing the fifth as that index.
 */
package com.nornetec.arielle.monitoring.keys;

import com.nornetec.arielle.monitoring.DataSourceType;
import com.nornetec.arielle.monitoring.SamplingInfo;
import com.nornetec.arielle.monitoring.VariableType;

/**
 * A value of one processor (by index).
 */
public class CpuLoadSeriesKey extends DeviceSeriesKey {
    public static final String PART = "CpuLoad";
    private final int cpuIndex;

    public CpuLoadSeriesKey(SamplingInfo samplingInfo, DataSourceType dataSource, VariableType variableType, int cpuIndex) {
        super(samplingInfo, dataSource, variableType);
        this.cpuIndex = cpuIndex;
    }

    @Override
    protected String getPart() {
        return PART;
    }

    @Override
    protected String getSuffix() {
        // Processor 2 gives "/2", which becomes the fifth header part.
        return SEPARATOR + cpuIndex;
    }
}
