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

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Utils;

/** Each entry as a bar in its x slot; several data sets share the slot side by side. */
public class BarChart extends BarLineChartBase<BarData> {

    private boolean drawBarShadow = false;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Draws a grey bar over the whole height behind each bar. */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    @Override
    protected float getXChartMin() {
        return -0.5f;
    }

    @Override
    protected float getXChartMax() {
        return (mData == null ? 0 : mData.getXValCount()) - 0.5f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        boolean drawValues = isDrawingValuesAllowed();
        int sets = mData.getDataSetCount();
        float base = py(getBaseValue());
        paint.setStyle(Paint.Style.FILL);
        for (int d = 0; d < sets; d++) {
            IBarDataSet set = mData.getDataSetByIndex(d);
            float slot = 1f - set.getBarSpace();
            float width = slot / sets;
            // The x animation reveals the bars from the left.
            int count = (int) Math.ceil(set.getEntryCount() * phaseX);
            for (int i = 0; i < count; i++) {
                BarEntry e = set.getEntryForIndex(i);
                float x = e.getXIndex();
                if (x < getLowestVisibleX() - 1 || x > getHighestVisibleX() + 1) {
                    continue;
                }
                float left = px(x - slot / 2f + d * width);
                float right = px(x - slot / 2f + (d + 1) * width);
                float top = py(e.getVal() * phaseY);
                if (drawBarShadow) {
                    paint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, content.top, right, content.bottom, paint);
                }
                paint.setColor(set.getColor(i));
                canvas.drawRect(left, Math.min(top, base), right, Math.max(top, base), paint);
                if (isHighlighted(e.getXIndex(), d)) {
                    paint.setColor(set.getHighLightColor());
                    paint.setAlpha(set.getHighLightAlpha());
                    canvas.drawRect(left, Math.min(top, base), right, Math.max(top, base), paint);
                    paint.setAlpha(255);
                }
                if (drawValues && set.isDrawValuesEnabled()) {
                    drawValue(canvas, set, e.getVal(), (left + right) / 2f, top - Utils.convertDpToPixel(4f));
                }
            }
        }
    }
}
