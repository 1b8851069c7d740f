package com.nornetec.pcma.videoediting.app.mediaeffects;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nornetec.pcma.videoediting.app.R;

/**
 * View for Video Editing Progress Display
 */
public class VideoProgressDisplayView extends FrameLayout {
    private SeekBar seekBarProgress;
    private TextView tvProgressTime;
    private final ShapeDrawable thumb;

    public VideoProgressDisplayView(Context context) {
        this(context, null);
    }

    public VideoProgressDisplayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflating with attachToRoot true puts the layout's children directly in this FrameLayout.
     */
    public VideoProgressDisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater systemService = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = systemService.inflate(R.layout.video_editing_display_view, this, true);

        seekBarProgress = view.findViewById(R.id.seekBarVideoProgress);
        tvProgressTime = view.findViewById(R.id.tvProgressTime);

        thumb = new ShapeDrawable(new RectShape());
        thumb.getPaint().setColor(getResources().getColor(R.color.fmorange));
        int thumbWidth = (int) getResources().getDimension(R.dimen.dimen_2dp);
        thumb.setIntrinsicWidth(thumbWidth);

        // Each layout change resets the progress drawable's bounds to the view's local size
        // reported to the listener.
        seekBarProgress.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                -> seekBarProgress.getProgressDrawable().setBounds(0, 0, right - left, bottom - top));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int h = MeasureSpec.getSize(heightMeasureSpec);

        // The thumb is as tall as the given height. Setting it again after changing the height
        // makes the SeekBar use the new size.
        thumb.setIntrinsicHeight(h);

        // Zero padding lets the progress drawable and the thumb use the full width.
        seekBarProgress.setPadding(0, 0, 0, 0);
        seekBarProgress.setThumb(thumb);
    }

    /**
     * Sets the Maximum value of the Progress  display.
     *
     * @param maxValue
     */
    public void setProgressMaxValue(int maxValue) {
        seekBarProgress.setMax(maxValue);
    }

    /**
     * Gets the Maximum value of the Progress  display.
     */
    public int getProgressMaxValue() {
        return seekBarProgress.getMax();
    }

    /**
     * Sets the Progress Value representing Video Editing Progression.
     *
     * @param progressValue
     */
    public void setProgressValue(int progressValue) {
        // ProgressBar clamps the value to the range 0..max.
        seekBarProgress.setProgress(progressValue);
    }

    /**
     * Sets the Text value to be shown above progress.
     *
     * @param progressTimeText
     */
    public void setProgressTime(String progressTimeText) {
        tvProgressTime.setText(progressTimeText);
    }

    public void setProgressTime(int progressTimeResId) {
        tvProgressTime.setText(progressTimeResId);
    }

    public void showProgressTextView(boolean shouldShow) {
        // GONE also releases the layout space, unlike INVISIBLE.
        tvProgressTime.setVisibility(shouldShow ? VISIBLE : GONE);
    }

}
