package com.nornetec.arielle.monitoring.keys;

import com.nornetec.arielle.monitoring.VariableType;

/**
 * Seconds since the run started, one value per sample row.
 */
public final class RunTimeSeriesKey extends AbstractSeriesKey {
    public static final String NAME = "RunTime";
    public static final RunTimeSeriesKey INSTANCE = new RunTimeSeriesKey();

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public VariableType getVariableType() {
        return VariableType.RUN_TIME_SECONDS;
    }
}
