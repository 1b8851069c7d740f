/*
 * Sets this frame layout's height from the width it is offered: the height becomes width divided
 * by 40/9, plus a banner strip whose pixel size is read once from a dimension resource at
 * construction, and the children are then measured against that exact height.
 */
package com.nornetec.pcma.videoediting.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.nornetec.pcma.videoediting.app.R;

public class FixedRatioFrameLayout extends FrameLayout {

    private final float RATIO_WIDTH = 40;
    private final float RATIO_HEIGTH = 9;
    private final float targetRatio = RATIO_WIDTH / RATIO_HEIGTH;
    private final int bannerHeight;

    public FixedRatioFrameLayout(Context context) {
        this(context, null);
    }

    public FixedRatioFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bannerHeight = getResources().getDimensionPixelSize(R.dimen.top_progress_height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int domainWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The height is the width scaled to 9/40, cut toward zero by the int cast, plus the
        // banner; for example, a width of 1080 gives 243 plus bannerHeight.
        int computedHeight = (int) (domainWidth / targetRatio) + bannerHeight;

        // EXACTLY means the parent's own height limit is ignored.
        int heightSpec = MeasureSpec.makeMeasureSpec(computedHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
