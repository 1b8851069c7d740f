/*
 * Shows one BarChart item in the list and reports each of its redraws, as start and end times, on
 * the subject the adapter gave it.
 */
package com.nornetec.haka.datamanipulation.fragment.rendering.multichart.listviewitems;

import android.view.View;

import com.nornetec.haka.datamanipulation.R;
import com.nornetec.haka.datamanipulation.model.result.partial.OnDrawResult;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.ChartData;

import rx.subjects.PublishSubject;

public class BarChartViewHolder extends BaseChartViewHolder{

	BarChart chart;
	
	public BarChartViewHolder(View itemView, PublishSubject<OnDrawResult> subject, String tag) {
		super(itemView, subject, tag);
		
		chart = (BarChart) itemView.findViewById(R.id.chart);
		chart.setTouchEnabled(false);
	}
	
	@Override
	public void onBindViewHolder(ChartData<?> data) {

		// Set again on every bind, replacing the previous listener, so the holder always reports
		// to its one subject whatever item it shows.
		chart.setOnChartRedrawnListener((startTime, endTime) -> subject.onNext(new OnDrawResult(startTime, endTime)));
		chart.setDescription("");
		chart.setDrawGridBackground(false);
		chart.setDrawBarShadow(false);

		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(false);
		xAxis.setDrawAxisLine(true);

		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setLabelCount(5, false);
		leftAxis.setSpaceTop(20f);
		// Both Y axes start at zero, below the generated bar values of 30 to 99.
		leftAxis.setAxisMinValue(0f);

		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setLabelCount(5, false);
		rightAxis.setSpaceTop(20f);
		rightAxis.setAxisMinValue(0f);

		// The cast holds because the adapter creates this holder only for BarData items.
		chart.setData((BarData) data);

		// Starts a 700 ms animation along Y after the data is set.
		chart.animateY(700);
	}
}
