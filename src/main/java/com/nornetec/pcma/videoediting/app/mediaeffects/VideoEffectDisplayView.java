/*
 * Wraps an inflated layout holding a seek bar and an effect-name label, and styles the seek bar's
 * thumb as a thin filled rectangle spanning the full height of this view. The thumb's width is
 * fixed at construction and its height is set on every measure pass, so callers only set the
 * maximum, the progress and the label.
 */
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
 * Customized view for Video Effects.
 */
public class VideoEffectDisplayView extends FrameLayout {
    private SeekBar seekBarVideoEffect;
    private TextView tvEffectName;
    private final ShapeDrawable thumb;

    public VideoEffectDisplayView(Context context) {
        this(context, null);
    }

    public VideoEffectDisplayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEffectDisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater systemService = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = systemService.inflate(R.layout.video_effect_display_view, this, true);

        seekBarVideoEffect = view.findViewById(R.id.seekBarVideoEffect);
        tvEffectName = view.findViewById(R.id.tvEffectName);

        thumb = new ShapeDrawable(new RectShape());
        thumb.getPaint().setColor(getResources().getColor(R.color.fmorange));
        float thumbWidth = getResources().getDimension(R.dimen.dimen_2dp);
        thumb.setIntrinsicWidth((int) thumbWidth);

        // Padding each side by half the thumb width leaves room for the thumb when it is centered
        // on either end of the track.
        int paddingVal = (int) (thumbWidth / 2);
        seekBarVideoEffect.setPadding(paddingVal, 0, paddingVal, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int h = MeasureSpec.getSize(heightMeasureSpec);

        // The thumb takes the height given by the measure spec, for example 48 px tall by 2 dp
        // wide. Setting the thumb again lets the seek bar pick up the new size.
        thumb.setIntrinsicHeight(h);
        seekBarVideoEffect.setThumb(thumb);
    }

    /**
     * Sets the Video Progress Value.
     *
     * @param progress
     */
    public void setProgressValue(int progress) {
        seekBarVideoEffect.setProgress(progress);
    }

    /**
     * Sets Effect Name as text.
     *
     * @param effectName
     */
    public void setEffectName(String effectName) {
        tvEffectName.setText(effectName);
    }

    /**
     * Sets Effect resource id as text.
     *
     * @param resourceId
     */
    public void setEffectName(int resourceId) {
        // Uses the resource-id overload, so the text is looked up from the app's string resources.
        tvEffectName.setText(resourceId);
    }

    /**
     * Sets the Maximum value of the progress bar.
     *
     * @param maxValue
     */
    public void setProgressMaxValue(int maxValue) {
        seekBarVideoEffect.setMax(maxValue);
    }
}
