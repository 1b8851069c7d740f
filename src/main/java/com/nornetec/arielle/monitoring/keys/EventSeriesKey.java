package com.nornetec.arielle.monitoring.keys;

import com.nornetec.arielle.monitoring.VariableType;

/**
 * Benchmark events (monitoring.Event strings) in the rows where they happened.
 */
public final class EventSeriesKey extends AbstractSeriesKey {
    public static final String NAME = "Events";
    public static final EventSeriesKey INSTANCE = new EventSeriesKey();

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public VariableType getVariableType() {
        return VariableType.EVENTS;
    }
}
