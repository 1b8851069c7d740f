/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, v2-style API with the redraw listener the app
 * adds), which no registry serves. Written from the app's calls only (haka.datamanipulation): charts that
 * draw their data on a Canvas and report each draw's start and end times.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartRedrawnListener;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that draws its data on the Canvas in onDraw and then tells the redraw listener the draw's
 * start and end (System.nanoTime()). Animations grow the drawn data from nothing, redrawing each frame.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    protected T mData;
    private String description = "Description";
    private boolean touchEnabled = true;
    private float extraLeft, extraTop, extraRight, extraBottom;
    private volatile OnChartRedrawnListener redrawnListener;
    private final Legend legend = new Legend();
    protected Highlight[] highlights;

    /** The shares of the data drawn along x and y; animations run them from 0 to 1. */
    protected float phaseX = 1f;
    protected float phaseY = 1f;

    /** Where the data is drawn, set at the start of each draw. */
    protected final RectF content = new RectF();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        mData = data;
        highlights = null;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    /** Takes in changes made to the data since it was set. */
    public void notifyDataSetChanged() {
        if (mData != null) {
            mData.calcMinMax();
        }
        onDataChanged();
        postInvalidate();
    }

    protected void onDataChanged() {
    }

    public void setDescription(String description) {
        this.description = description;
        postInvalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    /** Extra room around the drawn chart, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
        postInvalidate();
    }

    /** null stops the reports. */
    public void setOnChartRedrawnListener(OnChartRedrawnListener listener) {
        redrawnListener = listener;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Highlights these values; null clears all highlights. */
    public void highlightValues(Highlight[] highs) {
        highlights = highs;
        postInvalidate();
    }

    protected boolean isHighlighted(int xIndex, int dataSetIndex) {
        if (highlights != null) {
            for (Highlight h : highlights) {
                if (h.getXIndex() == xIndex && h.getDataSetIndex() == dataSetIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Highlights the value (or clears it when it already is the highlighted one). */
    protected void toggleHighlight(int xIndex, int dataSetIndex) {
        highlightValues(isHighlighted(xIndex, dataSetIndex) ? null
                : new Highlight[]{new Highlight(xIndex, dataSetIndex)});
    }

    public void animateX(int durationMillis) {
        animatePhase(durationMillis, true);
    }

    public void animateY(int durationMillis) {
        animatePhase(durationMillis, false);
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        animatePhase(durationMillisX, true);
        animatePhase(durationMillisY, false);
    }

    private void animatePhase(int durationMillis, boolean x) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            if (x) {
                phaseX = (Float) a.getAnimatedValue();
            } else {
                phaseY = (Float) a.getAnimatedValue();
            }
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long start = System.nanoTime();
        content.set(getPaddingLeft() + Utils.convertDpToPixel(extraLeft),
                getPaddingTop() + Utils.convertDpToPixel(extraTop),
                getWidth() - getPaddingRight() - Utils.convertDpToPixel(extraRight),
                getHeight() - getPaddingBottom() - Utils.convertDpToPixel(extraBottom));
        if (mData == null || mData.getEntryCount() == 0) {
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextSize(Utils.convertDpToPixel(12f));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
        } else {
            List<Integer> colors = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            legendEntries(colors, labels);
            drawLegend(canvas, colors, labels);
            drawChart(canvas);
            drawDescription(canvas);
        }
        long end = System.nanoTime();
        OnChartRedrawnListener listener = redrawnListener;
        if (listener != null) {
            listener.onChartRedrawn(start, end);
        }
    }

    /** Draws the data into content (the room the legend leaves). */
    protected abstract void drawChart(Canvas canvas);

    /** The legend's entries: by default one per data set, in its first colour. */
    protected void legendEntries(List<Integer> colors, List<String> labels) {
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(i);
            colors.add(set.getColor(0));
            labels.add(set.getLabel());
        }
    }

    /** Draws the legend at its side of the chart and takes its room out of content. */
    private void drawLegend(Canvas canvas, List<Integer> colors, List<String> labels) {
        if (!legend.isEnabled() || labels.isEmpty()) {
            return;
        }
        float form = Utils.convertDpToPixel(8f);
        float gap = Utils.convertDpToPixel(5f);
        float offset = Utils.convertDpToPixel(legend.getYOffset());
        textPaint.setTextSize(Utils.convertDpToPixel(legend.getTextSize()));
        textPaint.setColor(legend.getTextColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
        float lineHeight = textPaint.getFontSpacing();
        if (legend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART) {
            float width = 0f;
            for (String label : labels) {
                width = Math.max(width, textPaint.measureText(label == null ? "" : label));
            }
            float step = lineHeight + Utils.convertDpToPixel(legend.getYEntrySpace());
            float x = content.right - width - form - 2 * gap;
            float y = content.centerY() - step * labels.size() / 2f + offset;
            content.right = x - gap;
            for (int i = 0; i < labels.size(); i++) {
                drawLegendEntry(canvas, x, y + i * step, form, gap, lineHeight, colors.get(i), labels.get(i));
            }
        } else {
            float y = content.bottom - lineHeight - offset;
            content.bottom = y - gap;
            float x = content.left + gap;
            for (int i = 0; i < labels.size(); i++) {
                String label = labels.get(i) == null ? "" : labels.get(i);
                drawLegendEntry(canvas, x, y, form, gap, lineHeight, colors.get(i), label);
                x += form + gap + textPaint.measureText(label) + 2 * gap;
            }
        }
    }

    private void drawLegendEntry(Canvas canvas, float x, float top, float form, float gap, float lineHeight,
                                 int color, String label) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        float formTop = top + (lineHeight - form) / 2f;
        canvas.drawRect(x, formTop, x + form, formTop + form, paint);
        if (label != null) {
            canvas.drawText(label, x + form + gap, top + lineHeight - textPaint.descent(), textPaint);
        }
    }

    private void drawDescription(Canvas canvas) {
        if (description != null && !description.isEmpty()) {
            textPaint.setTextSize(Utils.convertDpToPixel(9f));
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - getPaddingRight() - Utils.convertDpToPixel(10f),
                    getHeight() - getPaddingBottom() - Utils.convertDpToPixel(10f), textPaint);
        }
    }

    /** Draws one value's text centred at (x, y) in its data set's value look. */
    protected void drawValue(Canvas canvas, IDataSet<? extends Entry> set, float value, float x, float y) {
        textPaint.setTextSize(Utils.convertDpToPixel(set.getValueTextSize()));
        textPaint.setColor(set.getValueTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(set.getValueFormatter().getFormattedValue(value), x, y, textPaint);
    }
}
