/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, v2-style API with the redraw listener the app
 * adds), which no registry serves. Written from the app's calls only (haka.datamanipulation): charts that
 * draw their data on a Canvas and report each draw's start and end times.
 */
package com.github.mikephil.charting.components;

/** A value axis, left or right. Its range is the data's, widened by the space settings. */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency dependency;
    private int labelCount = 6;
    private float spaceTop = 10f;
    private float spaceBottom = 10f;
    private float customMin = Float.NaN;
    private float axisMinimum;
    private float axisMaximum;

    public YAxis(AxisDependency dependency) {
        this.dependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return dependency;
    }

    /** The number of labels, 2..25. Labels are always spread evenly over the range here. */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, Math.min(25, count));
    }

    public int getLabelCount() {
        return labelCount;
    }

    /** Space above the largest value, in percent of the data's range. */
    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    /** Space below the smallest value, in percent of the data's range. */
    public void setSpaceBottom(float percent) {
        spaceBottom = percent;
    }

    /** A fixed bottom of the axis instead of the one the data gives. */
    public void setAxisMinValue(float min) {
        customMin = min;
    }

    /** Sets the axis' range from the data's smallest and largest value. */
    public void calculate(float dataMin, float dataMax) {
        float range = dataMax - dataMin;
        if (range == 0f) {
            range = Math.max(1f, Math.abs(dataMax));
        }
        axisMinimum = Float.isNaN(customMin) ? dataMin - range * spaceBottom / 100f : customMin;
        axisMaximum = dataMax + range * spaceTop / 100f;
        if (axisMaximum <= axisMinimum) {
            axisMaximum = axisMinimum + 1f;
        }
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }
}
