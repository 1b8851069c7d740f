/*
 * Builds synthetic MotionEvent sequences for scroll, pinch-zoom and circular drag gestures. It
 * posts them to a view's message queue with delays that match each event's timestamp, so the view
 * handles them on its own thread as if from a finger. Every gesture uses one shared down time,
 * sends DOWN at once and then sends MOVE and UP events later. Each posted event is also passed to
 * an optional TouchVisualizer, which is reset 500 ms after the gesture's last event. Two-pointer
 * events use static shared pointer arrays that coords fills just before each obtain call.
 */
package com.nornetec.haka.datamanipulation.util.touch;

import android.graphics.Rect;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MotionUtils {
    /**
     * Orientation codes for sendScroll and sendZoom; any other value is treated as HORIZONTAL.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /**
     * Read when each posted event runs, not when it is scheduled, so calling clear() also keeps
     * still-pending events from reaching it.
     */
    private TouchVisualizer touchVisualizer;

    /**
     * Dispatches a horizontal scroll on the provided view.
     * All coordinates are fractions of the view dimensions.
     *
     * @param view      the view to dispatch the scroll event on
     * @param direction scroll direction
     */
    public void sendHorizontalScroll(View view, boolean direction) {
        sendScroll(view, direction, HORIZONTAL, 0.5f);
    }

    public void sendVerticalScroll(View view, boolean direction) {
        sendScroll(view, direction, MotionUtils.VERTICAL, 0.5f);
    }

    /**
     * Event visualizer (implements {@link TouchVisualizer}) can be set to display touch events.
     *
     * @param visualizer the visualizer receiving the dispatched events
     */
    public void enableTouchVisualizer(TouchVisualizer visualizer) {
        this.touchVisualizer = visualizer;
    }

    public void clear() {
        this.touchVisualizer = null;
    }

    /**
     * Direction true moves toward lower coordinates, starting at 85% of the view's length on the
     * scroll axis. Direction false moves toward higher coordinates, starting at 15%. The other
     * coordinate is startPointPercentage of the view's cross size. Example: a horizontal scroll
     * with true on a 1000 px wide view puts DOWN at x 850. MOVEs follow at 830 (67 ms), 790 (100
     * ms), 684 (150 ms) and 578 (174 ms), then UP at 578 (182 ms), a 272 px drag.
     */
    public void sendScroll(View view, boolean direction, int orient, float startPointPercentage) {
        float startRangeVal, endRangeVal;
        int back = 1;
        // sign of the movement along the scroll axis
        if (direction == true) {
            back = -1;
        }

        if (orient != HORIZONTAL && orient != VERTICAL) {
            orient = HORIZONTAL;
        }
        boolean isHorizontal = (orient == HORIZONTAL);

        // create a not greater than 1.0 value based on the parameter start point
        startPointPercentage = Math.abs(startPointPercentage) % 1;

        long downAt = System.currentTimeMillis();

        Rect hitRect = new Rect();
        view.getHitRect(hitRect);

        float viewDim = isHorizontal ? hitRect.width() : hitRect.height();

        boolean isForward = back == 1;
        // endRangeVal holds the starting point on the scroll axis, and startRangeVal holds the
        // fixed cross-axis coordinate.
        endRangeVal = viewDim * (isForward ? 0.15f : 0.85f);
        startRangeVal = startPointPercentage * (isHorizontal ? hitRect.height() : hitRect.width());

        // add this value multiplied by direction on each new coord (to scroll into the proper direction)
        final float px = viewDim * 0.02f * back;

        float x = isHorizontal ? endRangeVal : startRangeVal;
        float y = isHorizontal ? startRangeVal : endRangeVal;

        // down event
        dispatch(view, obtain1Coord(downAt, downAt, MotionEvent.ACTION_DOWN, x, y));

        // Each step is clamped between 0 and the hit rect's right or bottom edge.
        if (isHorizontal) x = boundX(x + px, hitRect);
        else y = boundY(y + px, hitRect);
        dispatchDelayed(view, obtain1Coord(downAt, downAt + 67, MotionEvent.ACTION_MOVE, x, y), 67);

        if (isHorizontal) x = boundX(x + 2 * px, hitRect);
        else y = boundY(y + 2 * px, hitRect);
        dispatchDelayed(view, obtain1Coord(downAt, downAt + 100, MotionEvent.ACTION_MOVE, x, y), 100);

        if (isHorizontal) x = boundX(x + back * 0.106f * viewDim, hitRect);
        else y = boundY(y + back * 0.106f * viewDim, hitRect);
        dispatchDelayed(view, obtain1Coord(downAt, downAt + 150, MotionEvent.ACTION_MOVE, x, y), 150);

        if (isHorizontal) x = boundX(x + back * 0.106f * viewDim, hitRect);
        else y = boundY(y + back * 0.106f * viewDim, hitRect);
        dispatchDelayed(view, obtain1Coord(downAt, downAt + 174, MotionEvent.ACTION_MOVE, x, y), 174);

        dispatchDelayed(view, obtain1Coord(downAt, downAt + 182, MotionEvent.ACTION_UP, x, y), 182);

        postClearTouchEvents(682);
    }

    /**
     * Dispatches zoom on the provided view.
     *
     * @param view   view to dispatch zoom object on
     * @param orient MotionUtils.HORIZONTAL or MotionUtils.VERTICAL; everything else is horizontal
     * @param out    true spreads the two pointers apart, false moves them towards each other
     */
    public void sendZoom(View view, int orient, boolean out) {
        if (orient != HORIZONTAL && orient != VERTICAL) {
            orient = HORIZONTAL;
        }
        int back = 1;
        long downAt = System.currentTimeMillis();
        boolean isHorizontal = (orient == HORIZONTAL);
        Rect hitRect = new Rect();
        view.getHitRect(hitRect);
        float viewDim = isHorizontal ? hitRect.width() : hitRect.height();

        float startX, startY, endX, endY;

        if (out == true) {
            back = -1;
        }

        // For zoom out, both pointers start 13% of the axis length on either side of the centre.
        // For zoom in, they start at 13% and 87% of the axis length, measured from 0 rather than
        // from the centre.
        if (isHorizontal) {
            startY = endY = hitRect.centerY();
            startX = out ? hitRect.centerX() - 0.13f * viewDim : 0.13f * viewDim;
            endX = out ? hitRect.centerX() + 0.13f * viewDim : 0.87f * viewDim;
        } else {
            startX = endX = hitRect.centerX();
            startY = out ? hitRect.centerY() - 0.13f * viewDim : 0.13f * viewDim;
            endY = out ? hitRect.centerY() + 0.13f * viewDim : 0.87f * viewDim;
        }

        dispatch(view, obtain1Coord(downAt, downAt, MotionEvent.ACTION_DOWN, startX, startY));
        // The second pointer goes down 8 ms after the first, and one two-pointer event carries
        // both positions.
        dispatchDelayed(view, obtain2Coords(downAt, downAt + 8, MotionEvent.ACTION_POINTER_DOWN,
                coords(startX, startY, endX, endY)), 8);

        // Nudges each pointer 1 px in its direction of travel before the first MOVE.
        if (isHorizontal) {
            startX = !out ? startX + 1 : startX - 1;
            endX = !out ? endX - 1 : endX + 1;
        } else {
            startY = !out ? startY + 1 : startY - 1;
            endY = !out ? endY - 1 : endY + 1;
        }
        // The per-step offset is 0.625% of the axis length. It is negative for zoom out, so start
        // += px and end -= px push the pointers apart; for zoom in the same steps pull them
        // together.
        final float px = back * 0.025f * 0.25f * viewDim;
        long timeAfter = 53;

        // Sends forty MOVEs 25 ms apart, from 53 ms to 1028 ms; each one sends the current
        // positions and then advances them. For a zoom out on a 1000 px wide view, the pointers go
        // from 369 and 631 to 119 and 881.
        for (int i = 0; i < 40; i++) {
            dispatchDelayed(view, obtain2Coords(downAt, downAt + timeAfter, MotionEvent.ACTION_MOVE,
                    coords(startX, startY, endX, endY)), timeAfter);

            if (isHorizontal) {
                startX = boundX(startX + px, hitRect);
                endX = boundX(endX - px, hitRect);
            } else {
                startY = boundY(startY + px, hitRect);
                endY = boundY(endY - px, hitRect);
            }

            timeAfter += 25;
        }

        // timeAfter is now 1053, so POINTER_UP comes at 1158 ms, a single-pointer MOVE at 1163 ms
        // and UP at 1175 ms, the last two at the first pointer's final position.
        dispatchDelayed(view, obtain2Coords(downAt, downAt + timeAfter + 105,
                MotionEvent.ACTION_POINTER_UP, coords(startX, startY, endX, endY)), timeAfter + 105);
        dispatchDelayed(view, obtain1Coord(downAt, downAt + timeAfter + 110, MotionEvent.ACTION_MOVE, startX, startY), timeAfter + 110);
        dispatchDelayed(view, obtain1Coord(downAt, downAt + timeAfter + 122, MotionEvent.ACTION_UP, startX, startY), timeAfter + 122);

        postClearTouchEvents(timeAfter + 122 + 500);
    }

    /**
     * Sends circular motion obj to the provided instance.
     *
     * @param view      view to send obj to
     * @param clockwise true for clockwise, false for counter-clockwise motion
     * @param angle     motion angle in degrees
     */
    public void sendCircularMotion(View view, boolean clockwise, int angle) {
        List<Pair<Float, Float>> coordinatesToSend = new ArrayList<>();
        float end = 0f;
        float sweepedAngle = Math.abs(angle) + end, startPosition = end;

        // number of coordinates to send is dependent on the sweeped angle with a divider of 6 degrees
        int times = (int) sweepedAngle / 6;
        float theta = (float) (sweepedAngle * Math.PI / 180);

        // radius = 35% the width or height of the provided view
        Rect hitRect = new Rect();
        view.getHitRect(hitRect);
        float radius = Math.min(hitRect.width(), hitRect.height()) * 0.35f;

        double xPos, yPos;

        int centerX = hitRect.centerX();
        int centerY = hitRect.centerY();

        // The loop counter starts at startPosition, which is 0. Angle offsets grow with the square
        // of progress, so points bunch near the start and spread out later. With 30 points the
        // last offset is (29/30)^2 of theta, about 168 degrees for 180.
        for (float i = startPosition; i < times; i++) {
            float j = i / times;
            float addOn = j * j * theta;

            // A starting angle of -pi/2 puts the first point straight above the centre. In screen
            // coordinates, where y grows downward, adding in the cosine term and subtracting in
            // the sine term moves the point right first, which is clockwise.
            if (clockwise) {
                xPos = centerX + radius * Math.cos(startPosition - (float) Math.PI / 2f + addOn);
                yPos = centerY + radius * Math.sin(startPosition - (float) Math.PI / 2f - addOn);
            } else {
                xPos = centerX + radius * Math.cos(startPosition - (float) Math.PI / 2f - addOn);
                yPos = centerY + radius * Math.sin(startPosition - (float) Math.PI / 2f + addOn);
            }

            coordinatesToSend.add(new Pair<>((float) xPos, (float) yPos));
        }

        long currentTime = System.currentTimeMillis();
        dispatch(view, obtain1Coord(currentTime, currentTime, MotionEvent.ACTION_DOWN,
                coordinatesToSend.get(0).first, coordinatesToSend.get(0).second));

        // MOVEs start at 55 ms and come every 15 ms, and the first one repeats the DOWN position.
        // With 30 points the last MOVE is at 490 ms, UP at 498 ms and the visualizer reset at 998
        // ms.
        long delay = 40;
        for (Pair pair : coordinatesToSend) {
            delay += 15;
            dispatchDelayed(view, obtain1Coord(currentTime, currentTime + delay, MotionEvent.ACTION_MOVE,
                    (Float) pair.first, (Float) pair.second), delay);
        }

        delay += 8;
        dispatchDelayed(view, obtain1Coord(currentTime, currentTime + delay, MotionEvent.ACTION_UP,
                coordinatesToSend.get(coordinatesToSend.size() - 1).first,
                coordinatesToSend.get(coordinatesToSend.size() - 1).second), delay);

        postClearTouchEvents(delay + 500);
    }

    /**
     * Shared by every instance and thread. coords overwrites them on each call, so each returned
     * array must go to obtain2Coords before the next coords call.
     */
    private static final MotionEvent.PointerCoords sCoords[] = new MotionEvent.PointerCoords[2];
    private static final MotionEvent.PointerProperties sProp[] = new MotionEvent.PointerProperties[2];

    static {
        for (int i = 0; i < sCoords.length; i++) {
            sCoords[i] = new MotionEvent.PointerCoords();
            sCoords[i].pressure = 1.0f;
            sCoords[i].toolMinor = 30.0f;
            sCoords[i].toolMajor = 30.0f;
            sCoords[i].touchMinor = 20.0f;
            sCoords[i].touchMajor = 20.0f;
            sCoords[i].orientation = 0;
            sCoords[i].size = 0.5f;
        }

        for (int i = 0; i < sProp.length; i++) {
            sProp[i] = new MotionEvent.PointerProperties();
            sProp[i].id = i;
            sProp[i].toolType = 0;
        }
    }

    private static MotionEvent obtain1Coord(long downTime, long eventTime, int actionCode, float x, float y) {
        return MotionEvent.obtain(downTime, eventTime, actionCode, x, y, 0);
    }

    private static MotionEvent obtain2Coords(long downTime, long eventTime, int actionCode,
                                             MotionEvent.PointerCoords coords[]) {
        return MotionEvent.obtain(downTime, eventTime, actionCode, 2, sProp, coords, 0, 0, 1.0f, 1.0f, 0, 0, 0, 0);
    }

    private static MotionEvent.PointerCoords[] coords(float x1, float y1, float x2, float y2) {
        sCoords[0].x = x1;
        sCoords[0].y = y1;

        sCoords[1].x = x2;
        sCoords[1].y = y2;

        return sCoords;
    }

    // bounds the current X value to the provided hitRect object
    private static float boundX(final float x, final Rect hitRect) {
        if (x < 0) return 0;
        return x > hitRect.right ? hitRect.right : x;
    }

    // bounds the current Y value to the provided hitRect object
    private static float boundY(final float y, final Rect hitRect) {
        if (y < 0) return 0;
        return y > hitRect.bottom ? hitRect.bottom : y;
    }

    /**
     * Posts to the view's message queue, so the event is handled on the view's thread; the
     * visualizer gets the same event after the view does.
     */
    private void dispatch(View view, final MotionEvent evt) {
        view.post(() -> {
            view.dispatchTouchEvent(evt);
            dispatchToTouchVisualizer(evt);
        });
    }

    /**
     * The delay counts from posting, so events scheduled together in one gesture run in the order
     * of their delays, which matches their event times.
     */
    private void dispatchDelayed(View view, final MotionEvent evt, long delay) {
        view.postDelayed(() -> {
            view.dispatchTouchEvent(evt);
            dispatchToTouchVisualizer(evt);
        }, delay);
    }

    private void dispatchToTouchVisualizer(MotionEvent evt) {
        if (touchVisualizer == null) return;

        // For two-pointer events both pointers are drawn, with true in the last argument only for
        // the first one. The third argument is true only for plain DOWN and UP, so POINTER_DOWN,
        // POINTER_UP and MOVE events pass false.
        if (evt.getPointerCount() > 1) {
            touchVisualizer.addPoint((int) evt.getX(0), (int) evt.getY(0),
                    evt.getAction() == MotionEvent.ACTION_DOWN || evt.getAction() == MotionEvent.ACTION_UP, true);
            touchVisualizer.addPoint((int) evt.getX(1), (int) evt.getY(1),
                    evt.getAction() == MotionEvent.ACTION_DOWN || evt.getAction() == MotionEvent.ACTION_UP, false);
        } else {
            touchVisualizer.addPoint((int) evt.getX(), (int) evt.getY(),
                    evt.getAction() == MotionEvent.ACTION_DOWN || evt.getAction() == MotionEvent.ACTION_UP, true);
        }
    }

    /**
     * Scheduled only if a visualizer is set at this moment; its reset runs after the given delay
     * through its own postDelayed.
     */
    private void postClearTouchEvents(long delay) {
        if (touchVisualizer != null) {
            touchVisualizer.postDelayed(touchVisualizer::reset, delay);
        }
    }
}
