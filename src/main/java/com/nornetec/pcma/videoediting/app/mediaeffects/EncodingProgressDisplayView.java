package com.nornetec.pcma.videoediting.app.mediaeffects;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.nornetec.pcma.videoediting.app.R;

/**
 * PCMA View for encoding progress display
 */
public class EncodingProgressDisplayView extends FrameLayout {

    private SeekBar progressEncodingTop;
    private SeekBar seekBarEncodingProgress;
    private final ShapeDrawable thumb;

    public EncodingProgressDisplayView(Context context) {
        this(context, null);
    }

    public EncodingProgressDisplayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EncodingProgressDisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater systemService = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true adds the layout's children to this FrameLayout.
        View view = systemService.inflate(R.layout.encoding_progress_display_view, this, true);

        progressEncodingTop = view.findViewById(R.id.progressEncodingTop);
        seekBarEncodingProgress = view.findViewById(R.id.seekBarEncodingProgress);

        thumb = new ShapeDrawable(new RectShape());
        thumb.getPaint().setColor(getResources().getColor(R.color.fmorange));
        // The dimension is in pixels, and the cast truncates any fraction.
        int thumbWidth = (int) getResources().getDimension(R.dimen.dimen_2dp);
        thumb.setIntrinsicWidth(thumbWidth);

        // Each layout change resets the progress drawable's bounds to the view's local size
        // reported to the listener.
        progressEncodingTop.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                -> progressEncodingTop.getProgressDrawable().setBounds(0, 0, right - left, bottom - top));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The thumb spans the full height this view is given.
        int h = MeasureSpec.getSize(heightMeasureSpec);

        thumb.setIntrinsicHeight(h);

        // Zero padding lets the progress drawable and the thumb use the whole width of both bars.
        progressEncodingTop.setPadding(0, 0, 0, 0);
        seekBarEncodingProgress.setPadding(0, 0, 0, 0);
        // The thumb is set again after its intrinsic height changes, so the SeekBar picks up the
        // current size.
        seekBarEncodingProgress.setThumb(thumb);
    }

    /**
     * Sets the Maximum value of the progress to be displayed.
     *
     * @param maxValue
     */
    public void setProgressMaxValue(int maxValue) {
        // Both bars get the same max so that they stay in step.
        progressEncodingTop.setMax(maxValue);
        seekBarEncodingProgress.setMax(maxValue);
    }

    /**
     * Sets the Progress of encoding process.
     *
     * @param progressValue
     */
    public void setProgressValue(int progressValue) {
        // ProgressBar clamps the value to the range 0..max.
        progressEncodingTop.setProgress(progressValue);
        seekBarEncodingProgress.setProgress(progressValue);
    }


    /**
     * Gets the Maximum value of the progress to be displayed.
     *
     * @return Max value of progress.
     */
    public int getMaxValue() {
        // Reads only the top bar. It matches the other bar as long as max is set only through
        // setProgressMaxValue.
        return progressEncodingTop.getMax();
    }

}
