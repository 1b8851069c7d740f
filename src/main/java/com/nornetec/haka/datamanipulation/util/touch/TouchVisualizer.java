/*
 * Draws a marker at the latest position of up to two touches and repaints only the screen area
 * they affect. addPoint replaces the stored point for the first or second touch and invalidates a
 * rectangle covering both the old and new marker, so the old marker is erased and the new one
 * drawn. onDraw paints circles at each stored point, and reset clears both points and repaints the
 * whole view. Every repaint request goes through helpers that choose the direct or posted call
 * depending on the calling thread.
 */
package com.nornetec.haka.datamanipulation.util.touch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.nornetec.haka.datamanipulation.R;

import java.util.ArrayList;
import java.util.List;

public class TouchVisualizer extends View {

    private List<Point> pointsFirstTouch = new ArrayList<>();
    private Paint paintFirstTouch = new Paint();

    private List<Point> pointsSecondTouch = new ArrayList<>();


    /**
     * Marker radii in pixels, read from dimension resources and truncated to int; rMax also sets
     * how far the dirty rectangle reaches around each point.
     */
    private final int rMax;
    private final int rMin;

    /**
     * Latest point per touch, or null before the first addPoint or after reset; only these points
     * are drawn.
     */
    private Point lastPointFirstTouch;
    private Point lastPointSecondTouch;

    public TouchVisualizer(Context context) {
        this(context, null);
    }

    public TouchVisualizer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchVisualizer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int paintColor = getResources().getColor(R.color.haka_dm_bluedot);

        paintFirstTouch.setColor(paintColor);
        paintFirstTouch.setStyle(Paint.Style.FILL);

        rMax = (int)context.getResources().getDimension(R.dimen.haka_dm_radiusdotmax);
        rMin = (int)context.getResources().getDimension(R.dimen.haka_dm_radiusdotmin);
    }

    public void addPoint(int x, int y, boolean highlight, boolean isFirstTouchPressed) {

        // Keeps the previous point of the same touch before replacing it, so its marker area is
        // repainted away; with no previous point (0,0) is used, which stretches the rectangle to
        // the top-left corner.
        int lastX, lastY;
        if(isFirstTouchPressed) {
            lastX = lastPointFirstTouch != null ? lastPointFirstTouch.x : 0;
            lastY = lastPointFirstTouch != null ? lastPointFirstTouch.y : 0;

            lastPointFirstTouch = new Point(x, y, highlight);
        } else {
            lastX = lastPointSecondTouch != null ? lastPointSecondTouch.x : 0;
            lastY = lastPointSecondTouch != null ? lastPointSecondTouch.y : 0;

            lastPointSecondTouch = new Point(x, y, highlight);
        }

        // Union of the rMax squares around the new and old points, clamped to the view. With rMax
        // 20, width 200, new (100,50) and old (10,10): left min(80,0)=0, right max(120,30)=120,
        // top min(30,0)=0, bottom max(70,30)=70.
        dirty.left = Math.min(Math.max(x - rMax, 0), Math.max(lastX - rMax, 0));
        dirty.right = Math.max(Math.min(x + rMax, getWidth()), Math.min(lastX + rMax, getWidth()));
        dirty.top = Math.min(Math.max(y - rMax, 0), Math.max(lastY - rMax, 0));
        dirty.bottom = Math.max(Math.min(y + rMax, getHeight()), Math.min(lastY + rMax, getHeight()));

        safeInvalidate(dirty);
    }

    public void reset() {
        pointsFirstTouch.clear();
        pointsSecondTouch.clear();
        lastPointFirstTouch = null;
        lastPointSecondTouch = null;
        dirty.setEmpty();

        safeInvalidate();
    }

    /**
     * Reused to avoid allocating per event. Its contents only hold until the next point is added.
     */
    private Rect dirty = new Rect();

    /**
     * Reused by onDraw to receive the clip bounds.
     */
    private final Rect clipBounds = new Rect();

    /**
     * invalidate may only be called on the UI thread, so other threads use postInvalidate, which
     * queues the same area for the UI thread.
     */
    private void safeInvalidate(Rect dirty) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate(dirty);
        } else {
            postInvalidate(dirty.left, dirty.top, dirty.right, dirty.bottom);
        }
    }

    private void safeInvalidate() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // getClipBounds returns false when the clip is empty; nothing would be visible then, so
        // drawing is skipped.
        if (canvas.getClipBounds(clipBounds)) {
            if(lastPointFirstTouch != null) {
                canvas.drawCircle(lastPointFirstTouch.x, lastPointFirstTouch.y, rMax, paintFirstTouch);
                canvas.drawCircle(lastPointFirstTouch.x, lastPointFirstTouch.y, rMin, paintFirstTouch);
            }
            if(lastPointSecondTouch != null) {
                canvas.drawCircle(lastPointSecondTouch.x, lastPointSecondTouch.y, rMax, paintFirstTouch);
                canvas.drawCircle(lastPointSecondTouch.x, lastPointSecondTouch.y, rMin, paintFirstTouch);
            }
        }
    }

    public static class Point {
        int x;
        int y;
        boolean highlight;

        public Point(int x, int y, boolean highlight) {
            this.x = x;
            this.y = y;
            this.highlight = highlight;
        }
    }

    private static float mix(float a, float b, float fac) {
        return a * (1f - fac) + b * fac;
    }
}
