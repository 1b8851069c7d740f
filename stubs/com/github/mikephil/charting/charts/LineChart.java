/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, v2-style API with the redraw listener the app
 * adds), which no registry serves. Written from the app's calls only (haka.datamanipulation): charts that
 * draw their data on a Canvas and report each draw's start and end times.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

/** Each data set as a straight or cubic line through its points in the window. */
public class LineChart extends BarLineChartBase<LineData> {

    private final Path path = new Path();

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float getXChartMin() {
        return 0f;
    }

    @Override
    protected float getXChartMax() {
        return Math.max(0, mData == null ? 0 : mData.getXValCount() - 1);
    }

    @Override
    protected void drawData(Canvas canvas) {
        boolean drawValues = isDrawingValuesAllowed();
        for (int d = 0; d < mData.getDataSetCount(); d++) {
            ILineDataSet set = mData.getDataSetByIndex(d);
            // The x animation reveals the entries from the left.
            int count = (int) Math.ceil(set.getEntryCount() * phaseX);
            int first = -1, last = -1;
            for (int i = 0; i < count; i++) {
                int x = set.getEntryForIndex(i).getXIndex();
                if (x >= getLowestVisibleX() - 1 && x <= getHighestVisibleX() + 1) {
                    if (first < 0) {
                        first = i;
                    }
                    last = i;
                }
            }
            if (first < 0) {
                continue;
            }
            path.reset();
            path.moveTo(x(set, first), y(set, first));
            for (int i = first + 1; i <= last; i++) {
                if (set.isDrawCubicEnabled()) {
                    int before = Math.max(i - 2, first), next = Math.min(i + 1, last);
                    float k = set.getCubicIntensity();
                    path.cubicTo(x(set, i - 1) + (x(set, i) - x(set, before)) * k,
                            y(set, i - 1) + (y(set, i) - y(set, before)) * k,
                            x(set, i) - (x(set, next) - x(set, i - 1)) * k,
                            y(set, i) - (y(set, next) - y(set, i - 1)) * k,
                            x(set, i), y(set, i));
                } else {
                    path.lineTo(x(set, i), y(set, i));
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
            // Only the set's first colour strokes the whole line in this stub, whereas
            // MPAndroidChart colours each straight segment from the set's colour list.
            paint.setColor(set.getColor(0));
            canvas.drawPath(path, paint);

            // The area fill under the line and the hole inside each circle are never drawn in this
            // stub, unlike MPAndroidChart, which draws them when the data set enables them.
            paint.setStyle(Paint.Style.FILL);
            for (int i = first; i <= last; i++) {
                Entry e = set.getEntryForIndex(i);
                if (set.isDrawCirclesEnabled()) {
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(x(set, i), y(set, i), Utils.convertDpToPixel(set.getCircleRadius()), paint);
                }
                if (drawValues && set.isDrawValuesEnabled()) {
                    drawValue(canvas, set, e.getVal(), x(set, i), y(set, i) - Utils.convertDpToPixel(6f));
                }
                if (isHighlighted(e.getXIndex(), d)) {
                    paint.setColor(set.getHighLightColor());
                    canvas.drawLine(x(set, i), content.top, x(set, i), content.bottom, paint);
                }
            }
        }
    }

    private float x(ILineDataSet set, int i) {
        return px(set.getEntryForIndex(i).getXIndex());
    }

    private float y(ILineDataSet set, int i) {
        return py(set.getEntryForIndex(i).getVal() * phaseY);
    }
}
