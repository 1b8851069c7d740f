/*
 * Times each pass in which the list draws its children. It reads System.nanoTime() just before and
 * just after the superclass's dispatchDraw and passes both values to one optional listener, which
 * can be replaced or cleared with null at any time.
 */
package com.nornetec.haka.datamanipulation.fragment.rendering.multichart.listviewitems;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports the start and end (System.nanoTime()) of each draw of its children.
 */
public class CustomRecyclerView extends RecyclerView {

	public interface OnListViewDrawDispatchListener {
		void onDrawDispatched(long startNanos, long endNanos);
	}

	private OnListViewDrawDispatchListener drawDispatchListener;

	public CustomRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnListViewDrawDispatchListener(OnListViewDrawDispatchListener listener) {
		drawDispatchListener = listener;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		long start = System.nanoTime();
		super.dispatchDraw(canvas);
		long end = System.nanoTime();
		// With no listener set, the draw is still timed but the values are dropped.
		if (drawDispatchListener != null) {
			drawDispatchListener.onDrawDispatched(start, end);
		}
	}
}
