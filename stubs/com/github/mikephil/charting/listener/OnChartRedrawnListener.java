/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, v2-style API with the redraw listener the app
 * adds), which no registry serves. Written from the app's calls only (haka.datamanipulation): charts that
 * draw their data on a Canvas and report each draw's start and end times.
 */
package com.github.mikephil.charting.listener;

/** Told after each draw of a chart, with System.nanoTime() at the draw's start and end. */
public interface OnChartRedrawnListener {
    void onChartRedrawn(long startNanos, long endNanos);
}
