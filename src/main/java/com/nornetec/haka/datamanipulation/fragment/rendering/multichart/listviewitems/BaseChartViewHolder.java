/*
 * Common base for the chart holders. Each holder keeps the draw subject and tag the adapter
 * created for it, and each subclass fills its chart from a ChartData item on bind.
 */
package com.nornetec.haka.datamanipulation.fragment.rendering.multichart.listviewitems;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.nornetec.haka.datamanipulation.model.result.partial.OnDrawResult;
import com.github.mikephil.charting.data.ChartData;

import rx.subjects.PublishSubject;

public abstract class BaseChartViewHolder extends RecyclerView.ViewHolder {
	protected static final String TAG = BaseChartViewHolder.class.getSimpleName();
	protected PublishSubject<OnDrawResult> subject;
	protected String tag;
	
	public BaseChartViewHolder(View itemView, PublishSubject<OnDrawResult> subject, String tag) {
		super(itemView);
		this.subject = subject;
		this.tag = tag;
	}
	
	/**
	 * Receives the item at the bound position; each subclass casts it to its own data type.
	 */
	public abstract void onBindViewHolder(ChartData<?> data);
}
