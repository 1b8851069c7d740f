/*
 * Collects monitoring samples as strings in per-key series, where a sample's position in its list
 * is its sample index and null entries mark indices never written. The key-to-series map is
 * immutable and is replaced by a larger copy whenever addSeries meets a new key, while samples go
 * straight into the list each Series hands out. Once keys are locked, only series that already
 * exist can take samples. The lookups read those lists by index, and the static loaders build an
 * instance from CSV through CsvReader.
 */
package com.nornetec.arielle.monitoring;

import com.nornetec.arielle.csv.CsvReader;
import com.nornetec.arielle.monitoring.keys.EventSeriesKey;
import com.nornetec.arielle.monitoring.keys.RunTimeSeriesKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitoringData {
    private static final Logger logger = LoggerFactory.getLogger(MonitoringData.class);

    /**
     * When true, addSeries refuses keys not already present; existing series still accept samples.
     */
    private final boolean seriesKeysLocked;
    /**
     * Adding a key builds a new ImmutableMap with the old entries plus the new one, so keys keep
     * their insertion order.
     */
    public ImmutableMap<SeriesKey, Series> seriesMap;

    public MonitoringData() {
        // Starts with no series and unlocked, so keys are added as samples arrive.
        this(ImmutableList.<SeriesKey>of(), false);
    }

    private MonitoringData(ImmutableMap<SeriesKey, Series> seriesMap, boolean seriesKeysLocked) {
        this.seriesKeysLocked = seriesKeysLocked;
        this.seriesMap = seriesMap;
    }

    public MonitoringData(Collection<SeriesKey> seriesKeys) {
        // A caller-supplied key collection is locked by default; the two-argument form keeps it
        // open.
        this(seriesKeys, true);
    }

    public MonitoringData(Collection<SeriesKey> seriesKeys, boolean seriesKeysLocked) {
        this(getEmptySeriesMap(seriesKeys), seriesKeysLocked);
    }

    /**
     * Returns a new instance sharing this map and its Series objects rather than changing this
     * one. Samples added through either instance show up in both, but a key later added to the
     * unlocked original replaces only the original's map.
     */
    public MonitoringData lockSeriesKeys() {
        return new MonitoringData(seriesMap, true);
    }

    private static ImmutableMap<SeriesKey, Series> getEmptySeriesMap(Collection<SeriesKey> seriesKeys) {
        // ImmutableMap.Builder rejects duplicate keys at build, so a collection that repeats a key
        // fails here.
        ImmutableMap.Builder<SeriesKey, Series> builder = ImmutableMap.builder();
        for (SeriesKey seriesKey : seriesKeys) {
            builder.put(seriesKey, new Series(seriesKey));
        }
        return builder.build();
    }

    public void addSample(int sampleIndex, SeriesKey seriesKey, String sample) {
        // Creates the series if needed (failing when locked) and rejects a second write to a
        // filled index. It then pads any gap with nulls and appends; for example, index 3 on an
        // empty series leaves [null, null, null, sample].
        addSeries(seriesKey);
        // An index holding null counts as free, so a gap left by an earlier higher-index write can
        // be filled later.
        if (seriesMap.get(seriesKey).size() > sampleIndex && seriesMap.get(seriesKey).getSamples().get(sampleIndex) != null) {
            throw new IllegalArgumentException("Sample already stored " +
                    seriesKey.getName() + " " + sampleIndex);
        }
        List<String> samples = seriesMap.get(seriesKey).getSamples();
        if (sampleIndex < samples.size()) {
            // Reached only for a null slot inside the list, which is overwritten in place.
            samples.set(sampleIndex, sample);
            return;
        }
        for (int i = samples.size(); i < sampleIndex; i++) {
            samples.add(null);
        }
        samples.add(sample);
    }

    /**
     * Adds an empty series for the key unless one already exists. Fails if series keys are locked.
     */
    public void addSeries(SeriesKey seriesKey) {
        if (!seriesMap.containsKey(seriesKey)) {
            Preconditions.checkState(!(seriesKeysLocked), "Series keys are locked and trying to add " + seriesKey);
            seriesMap = ImmutableMap.<SeriesKey, Series>builder().putAll(seriesMap).put(seriesKey, new Series(seriesKey)).build();
        }
    }

    public Map<SeriesKey, Series> getSeriesMap() {
        return seriesMap;
    }

    /**
     * Reports the length of the longest series, not a total; shorter series simply lack the
     * trailing indices.
     */
    public int getSampleCount() {
        int sampleCount = 0;
        for (Series series : seriesMap.values()) {
            sampleCount = Math.max(series.size(), sampleCount);
        }
        return sampleCount;
    }

    /**
     * Finds last sample index of EventSeries whose value matches the predicate. Returns -1 if series is
     * not present or no value matches the predicate.
     */
    public int findLastMatchingSampleId(EventSeriesKey eventSeriesKey, Predicate<String> predicate) {
        if (!seriesMap.containsKey(eventSeriesKey)) {
            return -1;
        }
        List<String> samples = seriesMap.get(eventSeriesKey).getSamples();
        for (int i = samples.size() - 1; i >= 0; --i) {
            String sample = samples.get(i);
            // Null entries are gaps: they never match, and the predicate only sees non-null
            // values.
            if (sample != null && predicate.apply(sample)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds first sample index of eventSeries whose value matches the predicate. Returns -1 if series is
     * not present or no value matches the predicate.
     */
    public int findFirstMatchingSampleId(EventSeriesKey eventSeriesKey, Predicate<String> predicate) {
        if (!seriesMap.containsKey(eventSeriesKey)) {
            return -1;
        }
        List<String> samples = seriesMap.get(eventSeriesKey).getSamples();
        for (int i = 0; i < samples.size(); ++i) {
            String sample = samples.get(i);
            if (sample != null && predicate.apply(sample)) {
                return i;
            }
        }
        return -1;
    }

    public String getValue(RunTimeSeriesKey runTimeSeriesKey, int sampleId, String defaultValue) {
        // Gives defaultValue for a missing series, an index past the end or a null gap; a negative
        // sampleId passes the size check and goes on to List.get.
        if (!seriesMap.containsKey(runTimeSeriesKey)) {
            return defaultValue;
        }
        List<String> samples = seriesMap.get(runTimeSeriesKey).getSamples();
        if (samples.size() <= sampleId) {
            return defaultValue;
        } else {
            String sample = samples.get(sampleId);
            if (sample == null) {
                return defaultValue;
            }
            return sample;
        }
    }

    public ImmutableCollection<SeriesKey> getSeriesKeys() {
        return seriesMap.keySet();
    }

    public boolean isSeriesKeysLocked() {
        return seriesKeysLocked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MonitoringData that = (MonitoringData) o;

        // The lock flag is part of equality, so lockSeriesKeys on an unlocked instance yields an
        // object unequal to it even with identical series.
        if (seriesKeysLocked != that.seriesKeysLocked) return false;
        if (seriesMap != null ? !seriesMap.equals(that.seriesMap) : that.seriesMap != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = seriesMap != null ? seriesMap.hashCode() : 0;
        result = 31 * result + (seriesKeysLocked ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MonitoringData{" +
                "seriesMap=" + seriesMap +
                ", seriesKeysLocked=" + seriesKeysLocked +
                '}';
    }

    public static MonitoringData fromRawData(byte[] data) {
        // Passes Integer.MAX_VALUE to parseMonitoringData and returns null instead of throwing
        // when reading fails, so callers must check for null.
        logger.debug("monitoring data {} bytes", data.length);
        CsvReader parser = new CsvReader(new ByteArrayInputStream(data));
        MonitoringData monitoringData = null;
        try {
            monitoringData = parser.parseMonitoringData(Integer.MAX_VALUE);
        } catch (IOException e) {
            logger.error("failed to read monitoring data", e);
        }
        return monitoringData;
    }

    public static MonitoringData fromFile(File f) {
        // Follows the same null-on-failure rule as fromRawData, which also covers a missing file.
        // The stream is closed in finally whether parsing worked or not, and a close failure is
        // only logged.
        CsvReader parser = null;
        FileInputStream stream = null;
        MonitoringData monitoringData = null;
        try {
            stream = new FileInputStream(f);
            parser = new CsvReader(stream);
            monitoringData = parser.parseMonitoringData(Integer.MAX_VALUE);
        } catch (IOException e) {
            logger.error("failed to read monitoring data", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    logger.warn("failed to close monitoring data file", e);
                }
            }
        }
        return monitoringData;

    }
}
