/*
 * Builds a smoothed line chart from the host activity's data points and defines the gesture and
 * animation sequence that BaseChartFragment replays as a rendering test. onCreateView binds the
 * chart, has the base class wire up touch, animation and redraw reporting, and then loads up to
 * 3000 points labelled by date. The test sequence chains scrolls, two pairs of zooms and three
 * animations. Each item it emits closes one buffer of redraw events, which the base class turns
 * into a result.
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
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class LineChartFragment extends BaseChartFragment {

    // Max total amount of points to draw on the chart
    private static final int TOTAL_POINTS = 3000;

    // Max amount of points to show completely visible on the screen
    private static final int MAX_DISPLAY_POINTS = 280;

    public static LineChartFragment newInstance() {
        return new LineChartFragment();
    }

    /**
     * The order matters. The chart is assigned first because setupChart and setupChartData both
     * use it, and setupChart creates the anim helper that getTestObservable depends on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_line_chart, container, false);
        chart = (Chart) view.findViewById(R.id.chart);
        setupChart(view);
        setupChartData();
        return view;
    }

    /**
     * Compared with the bar chart, this sequence adds a second zoom pair whose first argument is
     * 1. The steps run strictly in the listed order, with no wait between the zoom and animation
     * steps.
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
                anim.zoom(chart, 1, true, interAnimationWaitMillis),
                anim.zoom(chart, 1, false, interAnimationWaitMillis),
                anim.animateChart(chart, true, false, interAnimationWaitMillis),
                anim.animateChart(chart, false, true, interAnimationWaitMillis),
                anim.animateChart(chart, true, true, interAnimationWaitMillis));
    }

    @Override
    protected String getTestTag() {
        return getString(R.string.tag_line_chart);
    }

    private void setupChartData() {
        // The host must be a DataManipulationActivity. Null data leaves the chart without any data
        // and skips all styling below.
        List<DataPoint> data = ((DataManipulationActivity) getActivity()).getData();
        if (data == null) return;
        // Dates are formatted with the device's default locale and time zone.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

        // Prevent drawing too many data points
        final int totalPoints = Math.min(data.size(), TOTAL_POINTS);

        List<String> xValues = new ArrayList<>();
        List<Entry> yValues = new ArrayList<>();

        // For 10,000 input points only the first 3000 are added. Entry i carries point i's value
        // at x index i, so it lines up with label i in xValues.
        for (int i = 0; i < totalPoints; i++) {
            DataPoint point = data.get(i);
            xValues.add(dateFormat.format(point.getDate()));
            yValues.add(new Entry(point.getValue().floatValue(), i));
        }

        LineDataSet set = new LineDataSet(yValues, "DataSet 1");
        // Draws the line as a cubic curve with intensity 0.2, without point circles.
        set.setDrawCubic(true);
        set.setCubicIntensity(0.2f);
        set.setDrawCircles(false);
        int color = getResources().getColor(R.color.haka_dm_fm_orange);
        set.setColor(color);
        set.setCircleColor(color);
        set.setLineWidth(1.2f);
        set.setValueTextSize(9f);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);

        // Only a LineChart receives the data. It then shows at most 280 points at once and leaves
        // extra space above and below the plotted range on the left axis.
        LineData lineData = new LineData(xValues, dataSets);

        // Set data only if the Chart is a LineChart
        if (chart instanceof LineChart) {
            // Set data on the Chart
            chart.setData(lineData);

            // Show initial limit of points
            ((LineChart) chart).setVisibleXRangeMaximum(MAX_DISPLAY_POINTS);

            ((LineChart) chart).getAxisLeft().setSpaceTop(25f);
            ((LineChart) chart).getAxisLeft().setSpaceBottom(25f);
        }
    }
}
