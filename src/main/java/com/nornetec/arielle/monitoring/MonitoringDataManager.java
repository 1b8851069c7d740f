package com.nornetec.arielle.monitoring;

import com.google.common.base.Predicate;
import com.nornetec.arielle.monitoring.keys.EventSeriesKey;
import com.nornetec.arielle.monitoring.keys.RunTimeSeriesKey;

import java.util.Locale;

/**
 * Adds sample rows to monitoring data: each row starts with the seconds since the run started,
 * events go into their own series.
 */
public class MonitoringDataManager {
    private final MonitoringData monitoringData;
    private final long startNanos;

    public MonitoringDataManager(MonitoringData monitoringData, long startNanos) {
        this.monitoringData = monitoringData;
        this.startNanos = startNanos;
    }

    public MonitoringData getMonitoringData() {
        return monitoringData;
    }

    public long getStartNanos() {
        return startNanos;
    }

    /**
     * Starts a row stamped with the current run time; returns its index.
     */
    public int beginNewSample() {
        int index = monitoringData.getSampleCount();
        double seconds = (System.nanoTime() - startNanos) / 1e9;
        monitoringData.addSample(index, RunTimeSeriesKey.INSTANCE, String.format(Locale.ROOT, "%.3f", seconds));
        return index;
    }

    public void addSample(int sampleIndex, SeriesKey seriesKey, String sample) {
        monitoringData.addSample(sampleIndex, seriesKey, sample);
    }

    public void addEvent(Event event) {
        addSample(beginNewSample(), EventSeriesKey.INSTANCE, event.toString());
    }

    private Predicate<String> ofType(final BenchmarkEventType type) {
        return new Predicate<String>() {
            @Override
            public boolean apply(String sample) {
                return new Event(sample).getType() == type;
            }
        };
    }

    private long runTimeNanos(int sampleId) {
        if (sampleId < 0) {
            return -1;
        }
        return Math.round(Double.parseDouble(monitoringData.getValue(RunTimeSeriesKey.INSTANCE, sampleId, "-1")) * 1e9);
    }

    /**
     * Run time of the first event of this type, -1 when there is none.
     */
    public long getRunTimeNanosForFirstEvent(BenchmarkEventType type) {
        return runTimeNanos(monitoringData.findFirstMatchingSampleId(EventSeriesKey.INSTANCE, ofType(type)));
    }

    public long getRunTimeNanosForLastEvent(BenchmarkEventType type) {
        return runTimeNanos(monitoringData.findLastMatchingSampleId(EventSeriesKey.INSTANCE, ofType(type)));
    }
}
