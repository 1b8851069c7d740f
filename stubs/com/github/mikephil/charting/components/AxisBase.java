/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, v2-style API with the redraw listener the app
 * adds), which no registry serves. Written from the app's calls only (haka.datamanipulation): charts that
 * draw their data on a Canvas and report each draw's start and end times.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** An axis: its line and the grid lines drawn at its labels. */
public abstract class AxisBase extends ComponentBase {

    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public int getGridColor() {
        return Color.rgb(200, 200, 200);
    }

    public int getAxisLineColor() {
        return Color.GRAY;
    }
}
