/*
 * A key for a graphics processor's series. The inherited name builder adds the "Gpu" part and
 * then, through getSuffix, a separator and the processor's name. Two processors with the same
 * sampling, source and variable therefore get different names.
 */
package com.nornetec.arielle.monitoring.keys;

import com.nornetec.arielle.monitoring.DataSourceType;
import com.nornetec.arielle.monitoring.SamplingInfo;
import com.nornetec.arielle.monitoring.VariableType;

/**
 * A value of a graphics processor (by name).
 */
public class GpuSeriesKey extends DeviceSeriesKey {
    public static final String PART = "Gpu";
    private final String gpu;

    public GpuSeriesKey(SamplingInfo samplingInfo, DataSourceType dataSource, VariableType variableType, String gpu) {
        super(samplingInfo, dataSource, variableType);
        this.gpu = gpu;
    }

    public String getGpu() {
        return gpu;
    }

    @Override
    protected String getPart() {
        return PART;
    }

    @Override
    protected String getSuffix() {
        return SEPARATOR + gpu;
    }
}
