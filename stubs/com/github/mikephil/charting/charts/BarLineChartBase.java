/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, v2-style API with the redraw listener the app
 * adds), which no registry serves. Written from the app's calls only (haka.datamanipulation): charts that
 * draw their data on a Canvas and report each draw's start and end times.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.text.DecimalFormat;

/**
 * A chart with x labels and value axes. It shows a window of the data: dragging moves the window,
 * pinching zooms it (along the pinch's main direction, or both ways with pinch zoom on), a tap
 * highlights the nearest x index.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    /** Text the value labels are drawn for at most. */
    private static final int MAX_VISIBLE_VALUE_COUNT = 100;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final DecimalFormat axisFormat = new DecimalFormat("###,###,##0.#");
    private boolean pinchZoom = false;
    private boolean drawGridBackground = true;
    private float visibleXRangeMaximum = Float.MAX_VALUE;

    /** The window: zoom factors and its lower left corner in x index and value units. */
    private float scaleX = 1f, scaleY = 1f;
    private float viewX, viewY;

    private static final int NONE = 0, DRAG = 1, ZOOM = 2;
    private int touchMode = NONE;
    private boolean moved;
    private float downX, downY, lastX, lastY;
    private float startSpanX, startSpanY, startSpan, startScaleX, startScaleY, focusX, focusY, focusPxX, focusPxY;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** On: a pinch zooms both ways alike. Off: it zooms along its main direction only. */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** At most this many x units are shown at once; the chart zooms in if it shows more. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRangeMaximum = maxXRange;
        clampWindow();
        postInvalidate();
    }

    /** Moves the window's left edge to this x index. */
    public void moveViewToX(float xIndex) {
        viewX = xIndex;
        clampWindow();
        postInvalidate();
    }

    /** The x range the data covers, in x index units (bars take their whole slot). */
    protected abstract float getXChartMin();

    protected abstract float getXChartMax();

    /** Draws the data sets, clipped to content, through the px/py mapping. */
    protected abstract void drawData(Canvas canvas);

    protected float getXSpan() {
        return Math.max(1f, getXChartMax() - getXChartMin());
    }

    protected float getVisibleXRange() {
        return getXSpan() / scaleX;
    }

    protected float getLowestVisibleX() {
        return viewX;
    }

    protected float getHighestVisibleX() {
        return viewX + getVisibleXRange();
    }

    /** True when there are few enough values in the window to draw their text. */
    protected boolean isDrawingValuesAllowed() {
        // The limit is fixed at 100 in this stub and counts visible x units times data sets; the
        // library lets setMaxVisibleValueCount change it.
        return getVisibleXRange() * Math.max(1, mData.getDataSetCount()) <= MAX_VISIBLE_VALUE_COUNT;
    }

    private float getYSpan() {
        return axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum();
    }

    /** The screen x of an x index. */
    protected float px(float xIndex) {
        return content.left + (xIndex - viewX) / getVisibleXRange() * content.width();
    }

    /** The screen y of a value. */
    protected float py(float value) {
        float visibleY = getYSpan() / scaleY;
        return content.bottom - (value - viewY) / visibleY * content.height();
    }

    /** The value at the bottom of the window, where bars start when it is above zero. */
    protected float getBaseValue() {
        return Math.max(Math.min(0f, viewY + getYSpan() / scaleY), viewY);
    }

    @Override
    protected void onDataChanged() {
        calculateAxes();
        clampWindow();
    }

    /** Sets the value axes' ranges from the data and the axes' settings. */
    private void calculateAxes() {
        if (mData != null) {
            axisLeft.calculate(mData.getYMin(), mData.getYMax());
            axisRight.calculate(mData.getYMin(), mData.getYMax());
            if (scaleY == 1f) {
                viewY = axisLeft.getAxisMinimum();
            }
        }
    }

    private void clampWindow() {
        float span = getXSpan();
        scaleX = Math.max(scaleX, Math.max(1f, span / visibleXRangeMaximum));
        scaleX = Math.min(scaleX, Math.max(1f, span / 2f));
        scaleY = Math.max(1f, Math.min(scaleY, 20f));
        viewX = Math.max(getXChartMin(), Math.min(viewX, getXChartMax() - getVisibleXRange()));
        float minY = axisLeft.getAxisMinimum();
        viewY = Math.max(minY, Math.min(viewY, axisLeft.getAxisMaximum() - getYSpan() / scaleY));
    }

    @Override
    protected void drawChart(Canvas canvas) {
        calculateAxes();
        clampWindow();
        textPaint.setTextSize(Utils.convertDpToPixel(axisLeft.getTextSize()));
        float labelHeight = textPaint.getFontSpacing();
        float labelGap = Utils.convertDpToPixel(4f);
        if (axisLeft.isEnabled()) {
            content.left += maxYLabelWidth(axisLeft) + labelGap;
        }
        if (axisRight.isEnabled()) {
            content.right -= maxYLabelWidth(axisRight) + labelGap;
        }
        if (xAxis.isEnabled()) {
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                content.bottom -= labelHeight + labelGap;
            } else {
                content.top += labelHeight + labelGap;
            }
        }
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawXAxis(canvas, labelGap);
        drawYAxis(canvas, axisLeft, labelGap);
        drawYAxis(canvas, axisRight, labelGap);
        canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        canvas.restore();
    }

    private float maxYLabelWidth(YAxis axis) {
        return Math.max(textPaint.measureText(axisFormat.format(axis.getAxisMinimum())),
                textPaint.measureText(axisFormat.format(axis.getAxisMaximum())));
    }

    private void drawXAxis(Canvas canvas, float labelGap) {
        if (!xAxis.isEnabled()) {
            return;
        }
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float edge = bottom ? content.bottom : content.top;
        textPaint.setTextSize(Utils.convertDpToPixel(xAxis.getTextSize()));
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        int first = (int) Math.ceil(getLowestVisibleX());
        int last = (int) Math.floor(getHighestVisibleX());
        float labelWidth = Math.max(textPaint.measureText(mData.getXVal(Math.max(first, 0))),
                textPaint.measureText(mData.getXVal(Math.min(last, mData.getXValCount() - 1))))
                + textPaint.measureText("  ");
        float unitWidth = content.width() / getVisibleXRange();
        int step = Math.max(1, (int) Math.ceil(labelWidth / unitWidth));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        for (int i = first - Math.floorMod(first, step); i <= last; i += step) {
            if (i < 0 || i >= mData.getXValCount() || i < first) {
                continue;
            }
            float x = px(i);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(xAxis.getGridColor());
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            float y = bottom ? edge + labelGap + textPaint.getTextSize() : edge - labelGap;
            canvas.drawText(mData.getXVal(i), x, y, textPaint);
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(content.left, edge, content.right, edge, paint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float labelGap) {
        if (!axis.isEnabled()) {
            return;
        }
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        float edge = left ? content.left : content.right;
        textPaint.setTextSize(Utils.convertDpToPixel(axis.getTextSize()));
        textPaint.setColor(axis.getTextColor());
        textPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        float visibleY = getYSpan() / scaleY;
        int count = axis.getLabelCount();
        for (int i = 0; i < count; i++) {
            // Labels split the visible window into count - 1 equal steps, so values are generally
            // not round numbers; the library rounds the label interval to a readable step instead.
            float value = viewY + visibleY * i / (count - 1);
            float y = content.bottom - content.height() * i / (count - 1);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(axis.getGridColor());
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            canvas.drawText(axisFormat.format(value), left ? edge - labelGap : edge + labelGap,
                    y + textPaint.getTextSize() / 3f, textPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(axis.getAxisLineColor());
            canvas.drawLine(edge, content.top, edge, content.bottom, paint);
        }
    }

    /**
     * This stub has no double-tap zoom and no fling after a drag, unlike the library, where both
     * are on by default; here a double tap is just two taps, each toggling a highlight.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isTouchEnabled() || mData == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = DRAG;
                moved = false;
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    touchMode = ZOOM;
                    startSpanX = Math.max(1f, Math.abs(event.getX(0) - event.getX(1)));
                    startSpanY = Math.max(1f, Math.abs(event.getY(0) - event.getY(1)));
                    startSpan = (float) Math.hypot(startSpanX, startSpanY);
                    startScaleX = scaleX;
                    startScaleY = scaleY;
                    focusPxX = (event.getX(0) + event.getX(1)) / 2f;
                    focusPxY = (event.getY(0) + event.getY(1)) / 2f;
                    focusX = viewX + (focusPxX - content.left) / content.width() * getVisibleXRange();
                    focusY = viewY + (content.bottom - focusPxY) / content.height() * getYSpan() / scaleY;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG) {
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    if (Math.hypot(event.getX() - downX, event.getY() - downY)
                            > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        moved = true;
                    }
                    viewX -= dx / content.width() * getVisibleXRange();
                    viewY += dy / content.height() * getYSpan() / scaleY;
                    lastX = event.getX();
                    lastY = event.getY();
                } else if (touchMode == ZOOM && event.getPointerCount() >= 2) {
                    float spanX = Math.max(1f, Math.abs(event.getX(0) - event.getX(1)));
                    float spanY = Math.max(1f, Math.abs(event.getY(0) - event.getY(1)));
                    if (pinchZoom) {
                        float ratio = (float) Math.hypot(spanX, spanY) / startSpan;
                        scaleX = startScaleX * ratio;
                        scaleY = startScaleY * ratio;
                    } else if (startSpanX >= startSpanY) {
                        scaleX = startScaleX * spanX / startSpanX;
                    } else {
                        scaleY = startScaleY * spanY / startSpanY;
                    }
                    clampWindow();
                    viewX = focusX - (focusPxX - content.left) / content.width() * getVisibleXRange();
                    viewY = focusY - (content.bottom - focusPxY) / content.height() * getYSpan() / scaleY;
                }
                clampWindow();
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = NONE;
                break;
            case MotionEvent.ACTION_UP:
                if (touchMode == DRAG && !moved) {
                    float x = viewX + (event.getX() - content.left) / content.width() * getVisibleXRange();
                    // A tap always targets data set 0 in this stub, whereas the library picks the
                    // data set nearest the touch; with grouped bars, bars of the other sets cannot
                    // be highlighted by tapping.
                    toggleHighlight(Math.round(x), 0);
                }
                touchMode = NONE;
                break;
            case MotionEvent.ACTION_CANCEL:
                touchMode = NONE;
                break;
        }
        return true;
    }
}
