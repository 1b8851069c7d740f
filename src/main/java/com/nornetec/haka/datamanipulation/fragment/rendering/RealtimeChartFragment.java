/*
 * Streams the host activity's data points one by one into an initially empty line chart and
 * measures redraws while that feed runs. setupChartData gives the chart a LineData holding one
 * empty styled set. getTestObservable then appends one point per 30 ms tick on the main thread and
 * keeps the view on the newest 120 x positions. Because last() passes only the final tick,
 * BaseChartFragment collects every redraw of the whole feed into a single buffer. It then collects
 * one more buffer for the two seconds that follow.
 */
package com.nornetec.haka.datamanipulation.fragment.rendering;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornetec.haka.datamanipulation.DataManipulationActivity;
import com.nornetec.haka.datamanipulation.R;
import com.nornetec.haka.datamanipulation.model.DataPoint;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class RealtimeChartFragment extends BaseChartFragment {

    private static final int MAX_DISPLAY_POINTS = 1000;

    public static RealtimeChartFragment newInstance() {
        return new RealtimeChartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_line_chart, container, false);
        chart = (Chart) view.findViewById(R.id.chart);
        setupChart(view);
        setupChartData();
        return view;
    }

    /**
     * Looked up from the host activity on every call, so each tick sees the activity's current
     * list. The host must be a DataManipulationActivity.
     */
    private List<DataPoint> getData() {
        return ((DataManipulationActivity) getActivity()).getData();
    }

    @Override
    protected Observable<?> getTestObservable() {
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

        // 1000 ticks at 30 ms take about 30 seconds. The backpressure buffer of 1100 can hold all
        // of them if the main thread falls behind, and observeOn moves the chart changes onto the
        // main thread, where views must be modified. The final 100 ms delay means that redraws up
        // to 100 ms after the last tick still land in the same buffer.
        return Observable.interval(30, TimeUnit.MILLISECONDS)
                .take(1000)
                .onBackpressureBuffer(1100)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(index -> {
                    int i = index.intValue();
                    // Log each 10th point to decrease Logcat clutter
                    if (i % 10 == 0) {
                        Log.d(TAG, "Adding value to chart. Current index: " + i);
                    }
                    // Only add points that exist in the data list
                    if (getData() != null && i < getData().size()) {
                        // Ticks past the end of the data add nothing. For example, with 400
                        // points, ticks 400 to 999 only let time pass.
                        DataPoint point = getData().get(i);
                        LineData lineData = (LineData) chart.getData();
                        // Add new XVal and Entry
                        lineData.addXValue(dateFormat.format(point.getDate()));
                        // The new entry's x index is the set's entry count before the add. That
                        // equals the position of the label just added, so labels and entries stay
                        // aligned while both grow by one per tick.
                        Entry newEntry = new Entry(point.getValue().floatValue(), lineData.getDataSetByIndex(0).getEntryCount());
                        lineData.addEntry(newEntry, 0);
                        // The chart is told the data changed before the visible range is adjusted.
                        // With 200 labels, the view then moves to x 79, which shows the newest 120
                        // positions.
                        chart.notifyDataSetChanged();

                        // Limit the visible range
                        ((LineChart) chart).setVisibleXRangeMaximum(120f);
                        // Move to latest Entry
                        ((LineChart) chart).moveViewToX(lineData.getXValCount() - 121);
                    }
                })
                .last()
                .delay(100, TimeUnit.MILLISECONDS);
    }

    @Override
    protected String getTestTag() {
        return getString(R.string.tag_realtime_chart);
    }

    @SuppressWarnings("deprecation")
    private LineDataSet createSet() {

        // Starts with no entries. getTestObservable fills it later, reading it back as data set
        // index 0.
        LineDataSet set = new LineDataSet(null, "Dynamic Data");
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        int color = getResources().getColor(R.color.haka_dm_fm_orange);
        set.setColor(color);
        set.setCircleColor(0x70444444);
        set.setLineWidth(2f);
        set.setCircleRadius(3f);
        set.setFillAlpha(65);
        set.setFillColor(color);
        set.setHighLightColor(color);
        set.setValueTextColor(Color.WHITE);
        set.setValueTextSize(9f);
        // Value labels on individual points are turned off.
        set.setDrawValues(false);
        set.setDrawCubic(true);

        return set;
    }

    /**
     * The set is added after setData, but on the same LineData object, and getTestObservable later
     * fetches it as data set 0. It must therefore exist before the test starts. If the chart is
     * not a LineChart, no data is attached at all.
     */
    private void setupChartData() {
        LineData data = new LineData();
        data.setValueTextColor(Color.WHITE);

        // Set data only if the Chart is a LineChart
        if (chart instanceof LineChart) {
            // Set data on the Chart
            chart.setData(data);
        }

        // Add an empty LineDataSet
        data.addDataSet(createSet());
    }
}
