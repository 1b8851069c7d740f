/*
 * Shows one LineChart item in the list and reports each of its redraws, as start and end times, on
 * the subject the adapter gave it.
 */
package com.nornetec.haka.datamanipulation.fragment.rendering.multichart.listviewitems;

import android.view.View;

import com.nornetec.haka.datamanipulation.R;
import com.nornetec.haka.datamanipulation.model.result.partial.OnDrawResult;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.LineData;

import rx.subjects.PublishSubject;

public class LineChartViewHolder extends BaseChartViewHolder{

	LineChart chart;
	
	public LineChartViewHolder(View itemView, PublishSubject<OnDrawResult> subject, String tag) {
		super(itemView, subject, tag);
		chart = (LineChart) itemView.findViewById(R.id.chart);
		chart.setTouchEnabled(false);
	}

	@Override
	public void onBindViewHolder(ChartData<?> data) {
	
		// Set again on every bind, replacing the previous listener, so the holder always reports
		// to its one subject whatever item it shows.
		chart.setOnChartRedrawnListener((startTime, endTime) -> subject.onNext(new OnDrawResult(startTime, endTime)));
		chart.setDescription("");
		chart.setDrawGridBackground(false);
		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(false);
		xAxis.setDrawAxisLine(true);

		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setLabelCount(5, false);
		// Both Y axes start at zero, below the lowest generated value of 10.
		leftAxis.setAxisMinValue(0f);
		
		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setLabelCount(5, false);
		rightAxis.setDrawGridLines(false);
		rightAxis.setAxisMinValue(0f);
		
		// The cast holds because the adapter creates this holder only for LineData items.
		chart.setData((LineData) data);
		
		// Starts a 750 ms animation along X after the data is set.
		chart.animateX(750);
	}

}
