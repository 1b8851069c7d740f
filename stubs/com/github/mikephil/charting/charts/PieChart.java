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
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * One slice per entry, its angle its share of the total, drawn as a ring when the hole is on. Dragging
 * round the centre turns the pie; a tap highlights the slice under it, which then stands out.
 */
public class PieChart extends Chart<PieData> {

    private boolean usePercentValues = false;
    private boolean drawHole = true;
    private boolean holeTransparent = false;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private boolean drawCenterText = true;
    private CharSequence centerText = "";
    private float centerTextSize = 12f;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean highlightPerTap = true;
    private float dragDecelerationFrictionCoef = 0.9f;

    private final Path path = new Path();
    private final RectF outer = new RectF();
    private final RectF inner = new RectF();
    private float touchStartAngle, downX, downY;
    private boolean moved;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Slices show their share of the total (0..100) instead of their value. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /** A transparent hole shows what is behind the chart; otherwise it is filled white. */
    public void setHoleColorTransparent(boolean enabled) {
        holeTransparent = enabled;
    }

    /** The hole's radius in percent of the pie's. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /** The translucent ring round the hole reaches this far, in percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
    }

    public void setCenterTextSize(float sizeDp) {
        centerTextSize = sizeDp;
    }

    /** Where the first slice starts, in degrees clockwise from three o'clock. */
    public void setRotationAngle(float degrees) {
        rotationAngle = degrees;
        postInvalidate();
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    /** Kept for the fling after a turn; this stand-in turns the pie only while it is dragged. */
    public void setDragDecelerationFrictionCoef(float coef) {
        dragDecelerationFrictionCoef = Math.max(0f, Math.min(0.999f, coef));
    }

    @Override
    protected void legendEntries(List<Integer> colors, List<String> labels) {
        PieDataSet set = mData.getDataSet();
        for (int i = 0; i < set.getEntryCount(); i++) {
            colors.add(set.getColor(i));
            labels.add(mData.getXVal(set.getEntryForIndex(i).getXIndex()));
        }
    }

    private float getTotal(PieDataSet set) {
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += Math.abs(set.getEntryForIndex(i).getVal());
        }
        return total;
    }

    private float getRadius(PieDataSet set) {
        return Math.max(0f, Math.min(content.width(), content.height()) / 2f
                - Utils.convertDpToPixel(set.getSelectionShift()));
    }

    @Override
    protected void drawChart(Canvas canvas) {
        PieDataSet set = mData.getDataSet();
        float total = getTotal(set);
        float radius = getRadius(set);
        if (total <= 0f || radius <= 0f) {
            return;
        }
        float cx = content.centerX(), cy = content.centerY();
        float holeR = drawHole ? radius * holeRadius / 100f : 0f;
        float angle = rotationAngle;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            // Both animations grow the slices from nothing.
            float sweep = Math.abs(e.getVal()) / total * 360f * phaseX * phaseY;
            float gap = (float) Math.toDegrees(Utils.convertDpToPixel(set.getSliceSpace()) / radius);
            float mid = (float) Math.toRadians(angle + sweep / 2f);
            float shift = isHighlighted(e.getXIndex(), 0) ? Utils.convertDpToPixel(set.getSelectionShift()) : 0f;
            float sx = cx + (float) Math.cos(mid) * shift, sy = cy + (float) Math.sin(mid) * shift;
            if (sweep > gap) {
                outer.set(sx - radius, sy - radius, sx + radius, sy + radius);
                path.reset();
                path.arcTo(outer, angle + gap / 2f, sweep - gap);
                if (holeR > 0f) {
                    inner.set(sx - holeR, sy - holeR, sx + holeR, sy + holeR);
                    path.arcTo(inner, angle + sweep - gap / 2f, -(sweep - gap));
                } else {
                    path.lineTo(sx, sy);
                }
                path.close();
                paint.setColor(set.getColor(i));
                canvas.drawPath(path, paint);
            }
            if (set.isDrawValuesEnabled()) {
                float valueR = holeR > 0f ? (radius + holeR) / 2f : radius * 0.7f;
                float value = usePercentValues ? Math.abs(e.getVal()) / total * 100f : e.getVal();
                drawValue(canvas, set, value, sx + (float) Math.cos(mid) * valueR, sy + (float) Math.sin(mid) * valueR);
            }
            angle += sweep;
        }
        if (drawHole) {
            if (!holeTransparent) {
                paint.setColor(Color.WHITE);
                canvas.drawCircle(cx, cy, holeR, paint);
            }
            float ringR = radius * transparentCircleRadius / 100f;
            if (ringR > holeR) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(transparentCircleColor);
                paint.setAlpha(transparentCircleAlpha);
                paint.setStrokeWidth(ringR - holeR);
                canvas.drawCircle(cx, cy, (ringR + holeR) / 2f, paint);
                paint.setAlpha(255);
                paint.setStyle(Paint.Style.FILL);
            }
            if (drawCenterText && centerText.length() > 0) {
                textPaint.setTextSize(Utils.convertDpToPixel(centerTextSize));
                textPaint.setColor(Color.BLACK);
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(centerText.toString(), cx, cy + textPaint.getTextSize() / 3f, textPaint);
            }
        }
    }

    /** The angle of a point round the pie's centre, in degrees clockwise from three o'clock. */
    private float angleOf(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - content.centerY(), x - content.centerX()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isTouchEnabled() || mData == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartAngle = angleOf(event.getX(), event.getY()) - rotationAngle;
                downX = event.getX();
                downY = event.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - downX, event.getY() - downY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    moved = true;
                }
                if (rotationEnabled && event.getPointerCount() == 1) {
                    rotationAngle = angleOf(event.getX(), event.getY()) - touchStartAngle;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moved && highlightPerTap) {
                    int slice = sliceAt(event.getX(), event.getY());
                    if (slice >= 0) {
                        toggleHighlight(slice, 0);
                    } else {
                        highlightValues(null);
                    }
                }
                break;
        }
        return true;
    }

    /** The x index of the slice under a point, or -1. */
    private int sliceAt(float x, float y) {
        PieDataSet set = mData.getDataSet();
        float total = getTotal(set);
        float r = (float) Math.hypot(x - content.centerX(), y - content.centerY());
        float radius = getRadius(set);
        if (total <= 0f || r > radius || drawHole && r < radius * holeRadius / 100f) {
            return -1;
        }
        float a = ((angleOf(x, y) - rotationAngle) % 360f + 360f) % 360f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            a -= Math.abs(set.getEntryForIndex(i).getVal()) / total * 360f;
            if (a < 0f) {
                return set.getEntryForIndex(i).getXIndex();
            }
        }
        return -1;
    }
}
