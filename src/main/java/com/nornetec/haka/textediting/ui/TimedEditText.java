/*
 * An EditText that can time its own drawing. When a listener is set and notification is on, draw
 * records wall-clock time around the normal draw and passes both readings to the listener.
 */
package com.nornetec.haka.textediting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.EditText;

public class TimedEditText extends EditText {

    public interface OnDrawListener {
        public void onDraw(long startTime, long endTime);
    }

    private OnDrawListener onDrawListener;
    private boolean notifyDraw = true;

    public TimedEditText(Context context) {
        super(context);
    }

    public TimedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDrawListener(OnDrawListener listener) {
        this.onDrawListener = listener;
    }

    /**
     * Lets callers pause draw notifications without removing the listener; notification is on by
     * default.
     */
    public void setNotifyDraw(boolean notify) {
        this.notifyDraw = notify;
    }

    @Override
    public void draw(Canvas canvas) {
        if (onDrawListener != null && notifyDraw) {
            long startTime = System.currentTimeMillis();
            super.draw(canvas);
            long finishTime = System.currentTimeMillis();
            // The listener is called synchronously after drawing finishes, on the thread that
            // draws.
            onDrawListener.onDraw(startTime, finishTime);
        } else {
            super.draw(canvas);
        }
    }
}
