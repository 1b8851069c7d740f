/*
 * Feeds a chart the parsed samples of one series, walking the sample rows in order. findSeries
 * picks the series whose key has the requested variable type and variant. build reads each row's
 * run time and event, starts keeping at a selected start event and stops after a matching end
 * event. Each kept, readable value goes to the delegate, with time optionally shifted back by the
 * gaps cut between kept stretches.
 */
package com.nornetec.arielle.monitoring.ui;

import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.Series;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.keys.EventSeriesKey;
import com.nornetec.arielle.monitoring.keys.RunTimeSeriesKey;
import com.nornetec.arielle.monitoring.keys.VariantSeriesKey;

import java.util.Map;

/**
 * Walks the sample rows of monitoring data and hands the chart the samples of one series with
 * their time, keeping only the stretches the parameters ask for.
 */
public class UiDataBuilder<T> {

    public interface OutputSampleDelegate<T> {
        /**
         * Returns false to stop the walk.
         */
        boolean sample(UiDataBuilder<T> builder, int index, double time, T value);
    }

    private final UiDataParameters parameters;
    private final MonitoringData data;

    public UiDataBuilder(UiDataParameters parameters, MonitoringData data) {
        this.parameters = parameters;
        this.data = data;
    }

    /**
     * The series of the parameters' variable and variant; null when the data has none.
     */
    private Series findSeries() {
        UiDataType<?> type = parameters.UiDataType;
        for (Map.Entry<SeriesKey, Series> entry : data.getSeriesMap().entrySet()) {
            SeriesKey key = entry.getKey();
            // Only VariantSeriesKey carries a variant; every other key counts as RAW.
            DataVariant variant = key instanceof VariantSeriesKey ? ((VariantSeriesKey) key).getVariant() : DataVariant.RAW;
            // When several keys share the variable type and variant, such as two graphics
            // processors' series, the first in the map's iteration order wins.
            if (key.getVariableType() == type.getVariableType() && variant == type.getDataVariant()) {
                return entry.getValue();
            }
        }
        return null;
    }

    private boolean isSelectedWorkload(Event event) {
        return parameters.Workloads == null || parameters.Workloads.isEmpty()
                || parameters.Workloads.contains(event.getWorkloadType());
    }

    @SuppressWarnings("unchecked")
    public void build(OutputSampleDelegate<T> delegate) {
        Series series = findSeries();
        if (series == null) {
            return;
        }
        Series events = data.getSeriesMap().get(EventSeriesKey.INSTANCE);
        Series times = data.getSeriesMap().get(RunTimeSeriesKey.INSTANCE);
        // Without a start event type, every row is kept and events are ignored.
        boolean keepAll = parameters.EventTypeKeepStart == null;
        boolean keeping = keepAll;
        double skipped = 0;
        double lastKeptTime = 0;
        boolean gap = false;
        for (int i = 0; i < data.getSampleCount(); i++) {
            String timeSample = times == null ? null : times.getValue(i);
            // Without a run time series, the row index is used as the time in seconds.
            double time = timeSample == null ? i : Double.parseDouble(timeSample);
            String eventSample = events == null ? null : events.getValue(i);
            boolean endsHere = false;
            if (!keepAll && eventSample != null) {
                Event event = new Event(eventSample);
                if (event.getType() == parameters.EventTypeKeepStart && isSelectedWorkload(event)) {
                    // The gap is set only by an end event, so time before the first start is never
                    // cut. For example, last kept at 10 s, a start at 25 s and a minimum of 5 give
                    // skipped 15, so this row is reported at 10.
                    if (gap && parameters.contractSkippedTime && time - lastKeptTime > parameters.minContractTime) {
                        skipped += time - lastKeptTime;
                    }
                    keeping = true;
                    gap = false;
                } else if (event.getType() == parameters.EventTypeKeepEnd && keeping) {
                    // The end row itself is still kept; keeping stops only after it is output
                    // below.
                    endsHere = true;
                }
            }
            if (keeping) {
                lastKeptTime = time;
                String sample = series.getValue(i);
                T value = sample == null ? null : (T) parameters.UiDataType.parse(sample);
                // Null or unreadable samples skip the delegate, and a false from the delegate ends
                // the whole walk.
                if (value != null && !delegate.sample(this, i, time - skipped, value)) {
                    return;
                }
            }
            if (endsHere) {
                keeping = false;
                gap = true;
            }
        }
    }
}
