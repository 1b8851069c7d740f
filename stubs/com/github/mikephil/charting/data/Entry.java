/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, v2-style API with the redraw listener the app
 * adds), which no registry serves. Written from the app's calls only (haka.datamanipulation): charts that
 * draw their data on a Canvas and report each draw's start and end times.
 */
package com.github.mikephil.charting.data;

/** One value at an x index (the index of its x label). */
public class Entry {

    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
