package com.nornetec.arielle.monitoring.keys;

import com.nornetec.arielle.monitoring.SeriesKey;

/**
 * Equality and hash by name, so a key read back from a CSV header equals the one written.
 */
public abstract class AbstractSeriesKey implements SeriesKey {
    static final String SEPARATOR = "/";

    @Override
    public boolean equals(Object o) {
        return o instanceof SeriesKey && getName().equals(((SeriesKey) o).getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
