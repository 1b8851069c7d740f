/*
 * A device series key for battery values that overrides only the part. SeriesKeyUtil rebuilds it
 * from a header of exactly four parts starting with "Battery".
 */
package com.nornetec.arielle.monitoring.keys;

import com.nornetec.arielle.monitoring.DataSourceType;
import com.nornetec.arielle.monitoring.SamplingInfo;
import com.nornetec.arielle.monitoring.VariableType;

public class BatterySeriesKey extends DeviceSeriesKey {
    public static final String PART = "Battery";

    public BatterySeriesKey(SamplingInfo samplingInfo, DataSourceType dataSource, VariableType variableType) {
        super(samplingInfo, dataSource, variableType);
    }

    @Override
    protected String getPart() {
        return PART;
    }
}
