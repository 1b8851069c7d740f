package com.nornetec.arielle.monitoring;

import java.util.ArrayList;
import java.util.List;

/**
 * The samples of one series by sample index; a null sample is a row this series has no value in.
 */
public class Series {
    private final SeriesKey key;
    public final List<String> samples = new ArrayList<String>();

    public Series(SeriesKey key) {
        this.key = key;
    }

    public SeriesKey getKey() {
        return key;
    }

    public List<String> getSamples() {
        return samples;
    }

    public int size() {
        return samples.size();
    }

    /**
     * Null past the last sample.
     */
    public String getValue(int index) {
        return index < samples.size() ? samples.get(index) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Series && key.equals(((Series) o).key) && samples.equals(((Series) o).samples);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + samples.hashCode();
    }
}
