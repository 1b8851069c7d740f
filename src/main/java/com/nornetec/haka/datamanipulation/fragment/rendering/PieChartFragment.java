/*
 * Shows a fixed six-slice pie chart and defines the swipe, rotation and animation sequence that
 * BaseChartFragment replays as a rendering test. onCreateView binds the chart, and the setupChart
 * override layers pie-specific styling on top of the base wiring. setupChartData then builds the
 * slices from hard-coded values. No activity data is read, so the test measures redraws of these
 * constants alone.
 */
package com.nornetec.haka.datamanipulation.fragment.rendering;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornetec.haka.datamanipulation.R;
import com.nornetec.haka.datamanipulation.util.ObservableUtil;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;

import java.util.ArrayList;

import rx.Observable;

public class PieChartFragment extends BaseChartFragment {

    /**
     * The six values sum to 100. With percent values turned on, each slice therefore shows its own
     * number, so 35 becomes 35 %.
     */
    private float[] mValues = new float[]
            {20L, 10L, 10L, 15L, 10L, 35L};
    /**
     * Only as many labels are used as there are values. With six values, these are the first six
     * names.
     */
    private String[] mParties = new String[]
            { "Party A", "Party B", "Party C", "Party D", "Party E", "Party F", "Party G", "Party H",
                    "Party I", "Party J", "Party K", "Party L", "Party M", "Party N", "Party O", "Party P",
                    "Party Q", "Party R", "Party S", "Party T", "Party U", "Party V", "Party W", "Party X",
                    "Party Y", "Party Z" };

    public static PieChartFragment newInstance() {
        return new PieChartFragment();
    }

    /**
     * The chart must be set before setupChart runs. setupChart casts it to PieChart and would
     * throw if the layout held a different chart type.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pie_chart, container, false);

        chart = (Chart) view.findViewById(R.id.chart);
        setupChart(view);
        setupChartData();
        return view;
    }

    @Override
    protected void setupChart(View view) {
        // Base setup runs first, so the description, touch, offsets and redraw listener are in
        // place before the pie styling is applied.
        super.setupChart(view);
        PieChart pieChart = (PieChart) chart;
        pieChart.setDragDecelerationFrictionCoef(0.95f);
        // Slices show their share of the total instead of raw numbers.
        pieChart.setUsePercentValues(true);
        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setTransparentCircleAlpha(110);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColorTransparent(true);

        // Size of the hole in the middle and of its transparent circle
        pieChart.setHoleRadius(48f);
        // The translucent circle is slightly wider than the hole, leaving a thin ring around it at
        // alpha 110 out of 255.
        pieChart.setTransparentCircleRadius(51f);

        pieChart.setDrawCenterText(true);
        pieChart.setRotationAngle(0);

        // enable rotation of the chart by touch
        pieChart.setRotationEnabled(true);
        pieChart.setHighlightPerTapEnabled(true);
    }

    @Override
    protected String getTestTag() {
        return getString(R.string.tag_pie_chart);
    }

    /**
     * The two scrolls pass an extra fraction, 0.2 and then 0.8. circ runs once in each direction,
     * and every step runs in this order with no wait between the later ones.
     */
    @Override
    protected Observable<?> getTestObservable() {
        int interAnimationWaitMillis = 0;
        return ObservableUtil.concatMany(
                anim.scroll(chart, true, 0, 0.2f),
                anim.scroll(chart, true, 1, 0.8f),
                anim.circ(chart, true, interAnimationWaitMillis),
                anim.circ(chart, false, interAnimationWaitMillis),
                anim.animateChart(chart, true, true, interAnimationWaitMillis));
    }

    private void setupChartData() {
        ArrayList<Entry> yVals1 = new ArrayList<>();

        for (int i = 0; i < mValues.length; i++)
            yVals1.add(new Entry(mValues[i], i));

        ArrayList<String> xVals = new ArrayList<>();

        // Label i is mParties[i % mParties.length], so if there were more values than names, the
        // names would repeat from the start.
        for (int i = 0; i < mValues.length; i++)
            xVals.add(mParties[i % mParties.length]);

        PieDataSet dataSet = new PieDataSet(yVals1, "Election Results");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        // slice colors
        ArrayList<Integer> colors = new ArrayList<>();

        // Slices take colors from this list in order, so the six slices use the first six of these
        // seven colors.
        colors.add(0xFFF87D1B);
        colors.add(0xFF74C539);
        colors.add(0xFF9155C8);
        colors.add(0xFF594E60);
        colors.add(0xFF3CB7F1);
        colors.add(0xFFD23334);
        colors.add(0xFF8085A7);

        dataSet.setColors(colors);

        PieData data = new PieData(xVals, dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        // Passing null clears any selected slice, so the chart starts with no highlight.
        chart.setData(data);

        // undo all highlights
        chart.highlightValues(null);
    }
}
