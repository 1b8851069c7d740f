/*
 * Builds a bar chart from the host activity's data points and defines the gesture and animation
 * sequence that BaseChartFragment replays as a rendering test. onCreateView binds the chart view,
 * lets the base class wire up touch, animation and redraw reporting, and then loads at most 3000
 * points as bars labelled by date. getTestObservable chains scrolls, zooms and animations in a
 * fixed order. Each item that sequence emits closes one buffer of redraw events in the base
 * class's startTest.
 */
package com.nornetec.haka.datamanipulation.fragment.rendering;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornetec.haka.datamanipulation.DataManipulationActivity;
import com.nornetec.haka.datamanipulation.R;
import com.nornetec.haka.datamanipulation.model.DataPoint;
import com.nornetec.haka.datamanipulation.util.ObservableUtil;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class BarChartFragment extends BaseChartFragment {

    // Max total amount of points to draw on the chart
    private static final int TOTAL_POINTS = 3000;

    // Max amount of points to show completely visible on the screen
    private static final int MAX_DISPLAY_POINTS = 280;

    public static BarChartFragment newInstance() {
        return new BarChartFragment();
    }

    /**
     * The chart field must be set before setupChart and setupChartData run, because both read it.
     * setupChart also creates the anim helper that getTestObservable uses later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bar_chart, container, false);
        chart = (Chart) view.findViewById(R.id.chart);
        setupChart(view);
        setupChartData();
        return view;
    }

    /**
     * Only the arguments change between steps. The steps run strictly in the listed order, with
     * zero wait between the zoom and animation steps.
     */
    @Override
    protected Observable<?> getTestObservable() {
        int interAnimationWaitMillis = 0;
        return ObservableUtil.concatMany(
                anim.scroll(chart, true, 0),
                anim.scroll(chart, true, 1),
                anim.scroll(chart, true, 2),
                anim.scroll(chart, false, 0),
                anim.scroll(chart, false, 1),
                anim.scroll(chart, false, 2),
                anim.zoom(chart, 0, true, interAnimationWaitMillis),
                anim.zoom(chart, 0, false, interAnimationWaitMillis),
                anim.animateChart(chart, true, false, interAnimationWaitMillis),
                anim.animateChart(chart, false, true, interAnimationWaitMillis),
                anim.animateChart(chart, true, true, interAnimationWaitMillis));
    }

    @Override
    protected String getTestTag() {
        return getString(R.string.tag_bar_chart);
    }

    private void setupChartData() {
        // The host must be a DataManipulationActivity. When it has no data yet, the chart is left
        // without any data.
        List<DataPoint> data = ((DataManipulationActivity) getActivity()).getData();
        if (data == null) return;
        // Labels are formatted with the device's default locale and time zone.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

        // Prevent drawing too many data points
        final int totalPoints = Math.min(data.size(), TOTAL_POINTS);

        List<String> xValues = new ArrayList<>();
        List<BarEntry> yValues = new ArrayList<>();

        // For example, 5000 input points give 3000 bars and 120 points give 120 bars. Bar i takes
        // point i's value at x index i, matching label i, so both lists always have the same
        // length.
        for (int i = 0; i < totalPoints; i++) {
            DataPoint point = data.get(i);
            xValues.add(dateFormat.format(point.getDate()));
            yValues.add(new BarEntry(point.getValue().floatValue(), i));
        }

        BarDataSet set = new BarDataSet(yValues, "DataSet 1");
        // Sets the gap between bars, as a percentage of each bar's slot.
        set.setBarSpacePercent(35f);
        set.setColor(
                getResources().getColor(R.color.haka_dm_fm_orange));
        set.setValueTextSize(9f);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);

        // The data is applied only when the layout's chart is a BarChart. In that case at most 280
        // bars show at once, and extra space is reserved above the tallest bar on the left axis.
        BarData barData = new BarData(xValues, dataSets);

        // Set data only if the Chart is a BarChart
        if (chart instanceof BarChart) {
            // Set data on the Chart
            chart.setData(barData);

            // Show initial limit of columns
            ((BarChart) chart).setVisibleXRangeMaximum(MAX_DISPLAY_POINTS);

            ((BarChart) chart).getAxisLeft().setSpaceTop(25);
        }
    }
}
