package com.nornetec.hasapiko.storagetest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills with the progress (0-100) of the running storage task, the percentage in its
 * middle.
 */
public class DonutProgress extends View {
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ring = new RectF();
	private final float strokeWidth;
	private int progress;

	public DonutProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		strokeWidth = UtilsProgress.dp2px(getResources(), 10);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(strokeWidth);
		textPaint.setTextSize(UtilsProgress.sp2px(getResources(), 18));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.DKGRAY);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = strokeWidth / 2;
		ring.set(half, half, getWidth() - half, getHeight() - half);
		ringPaint.setColor(Color.LTGRAY);
		canvas.drawArc(ring, 0, 360, false, ringPaint);
		ringPaint.setColor(Color.rgb(255, 128, 0));
		canvas.drawArc(ring, -90, progress * 360f / 100, false, ringPaint);
		canvas.drawText(progress + "%", getWidth() / 2f,
				(getHeight() - textPaint.ascent() - textPaint.descent()) / 2, textPaint);
	}
}
