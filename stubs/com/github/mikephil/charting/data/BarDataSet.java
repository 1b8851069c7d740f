/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, v2-style API with the redraw listener the app
 * adds), which no registry serves. Written from the app's calls only (haka.datamanipulation): charts that
 * draw their data on a Canvas and report each draw's start and end times.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** Entries drawn as bars. */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    private float barSpace = 0.15f;
    private int highLightAlpha = 120;

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }

    /** The percentage of each x slot left empty between bars. */
    public void setBarSpacePercent(float percent) {
        barSpace = Math.max(0f, Math.min(100f, percent)) / 100f;
    }

    @Override
    public float getBarSpace() {
        return barSpace;
    }

    public void setHighLightAlpha(int alpha) {
        highLightAlpha = alpha;
    }

    @Override
    public int getHighLightAlpha() {
        return highLightAlpha;
    }
}
