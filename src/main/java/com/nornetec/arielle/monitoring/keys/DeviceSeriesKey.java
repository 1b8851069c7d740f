package com.nornetec.arielle.monitoring.keys;

import com.nornetec.arielle.monitoring.DataSourceType;
import com.nornetec.arielle.monitoring.SamplingInfo;
import com.nornetec.arielle.monitoring.VariableType;

/**
 * A measured device value, named "&lt;part&gt;/&lt;sampling&gt;/&lt;source&gt;/&lt;variable&gt;" plus
 * what tells instances of the part apart.
 */
public abstract class DeviceSeriesKey extends AbstractSeriesKey {
    private final SamplingInfo samplingInfo;
    private final DataSourceType dataSource;
    private final VariableType variableType;

    protected DeviceSeriesKey(SamplingInfo samplingInfo, DataSourceType dataSource, VariableType variableType) {
        this.samplingInfo = samplingInfo;
        this.dataSource = dataSource;
        this.variableType = variableType;
    }

    protected abstract String getPart();

    /**
     * What follows the variable in the name; empty when nothing does.
     */
    protected String getSuffix() {
        return "";
    }

    @Override
    public VariableType getVariableType() {
        return variableType;
    }

    @Override
    public String getName() {
        return getPart() + SEPARATOR + samplingInfo + SEPARATOR + dataSource.name() + SEPARATOR + variableType.name()
                + getSuffix();
    }
}
