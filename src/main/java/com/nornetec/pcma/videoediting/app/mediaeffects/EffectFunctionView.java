/*
 * Draws a filled curve that plots a shared interpolator from left to right, giving a small preview
 * of an effect's timing function. The stroke and fill paths are rebuilt in onMeasure from the
 * measured size, and onDraw only paints the cached paths, so the shape changes only when the view
 * is measured again. The curve sits half a stroke width above the bottom so the thick line is not
 * clipped at the edge.
 */
package com.nornetec.pcma.videoediting.app.mediaeffects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.nornetec.pcma.videoediting.app.MiscUtils;
import com.nornetec.pcma.videoediting.app.R;

public class EffectFunctionView extends View {

    private Paint paintLines = new Paint();
    private Paint paintStroke = new Paint();
    private Path pathStroke = new Path();
    private Paint paintFill = new Paint();
    private Path pathFill = new Path();

    private int width;
    private int height;

    public EffectFunctionView(Context context) {
        this(context, null);
    }

    public EffectFunctionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EffectFunctionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paintLines.setAntiAlias(true);
        paintLines.setStrokeWidth(context.getResources().getDimension(R.dimen.effect_function_view_stroke_width) / 2);
        paintLines.setColor(Color.BLACK);
        paintLines.setStyle(Paint.Style.STROKE);
        paintLines.setStrokeJoin(Paint.Join.ROUND);

        paintStroke.setAntiAlias(true);
        paintStroke.setStrokeWidth(context.getResources().getDimension(R.dimen.effect_function_view_stroke_width));
        paintStroke.setColor(Color.BLACK);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeJoin(Paint.Join.ROUND);

        paintFill.setAntiAlias(true);
        paintFill.setStrokeWidth(context.getResources().getDimension(R.dimen.effect_function_view_stroke_width));
        paintFill.setColor(context.getResources().getColor(R.color.gray_dark_transparent));
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float strokeWidth = getResources().getDimension(R.dimen.effect_function_view_stroke_width);
        float halfStrokeWidth = strokeWidth / 2;

        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        // The baseline sits half a stroke above the bottom, and the curve can rise at most the
        // height minus one stroke. For example, height 100 and stroke 4 put input 0 at y 98 and an
        // interpolation of 1 at y 2.
        float bottomY = height - halfStrokeWidth;
        float bottomMaxHeighY = height - strokeWidth;

        pathStroke.reset();

        pathStroke.moveTo(0, height - halfStrokeWidth);

        pathFill.reset();
        pathFill.moveTo(0, bottomY);

        // plot the interpolator curve across the view width
        for (int a = 1; a < width; a++) {
            // The input is a divided by width, with a running from 1 to width minus 1, so the
            // value at exactly 1 is never sampled.
            float y = bottomY - (bottomMaxHeighY * MiscUtils.sInterpolator.getInterpolation(((float) a) / width));
            pathStroke.lineTo(a, y);

            pathFill.lineTo(a, y);
        }

        // The fill closes along the view's bottom edge, below the stroke baseline, so no gap shows
        // under the curve.
        pathFill.lineTo(width, height);
        pathFill.lineTo(0, height);
        pathFill.close();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The fill is drawn first so the stroke is painted over its edge.
        canvas.drawPath(pathFill, paintFill);
        canvas.drawPath(pathStroke, paintStroke);

    }

}
