/*
 * Shows one PieChart item as a ring of percentage slices with a legend to its right, and reports
 * each redraw's start and end times on the holder's subject.
 */
package com.nornetec.haka.datamanipulation.fragment.rendering.multichart.listviewitems;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import com.nornetec.haka.datamanipulation.R;
import com.nornetec.haka.datamanipulation.model.result.partial.OnDrawResult;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.formatter.PercentFormatter;

import rx.subjects.PublishSubject;

public class PieChartViewHolder extends BaseChartViewHolder{

	private PieChart chart;

	public PieChartViewHolder(View itemView, PublishSubject<OnDrawResult> subject, String tag) {
		super(itemView, subject, tag);
		chart = (PieChart) itemView.findViewById(R.id.chart);
		chart.setTouchEnabled(false);
	}
	
	@Override
	public void onBindViewHolder(ChartData<?> data) {
		
		// Replaced on each bind, so the holder's one subject receives the draws of whatever item
		// it shows.
		chart.setOnChartRedrawnListener((startTime, endTime) -> subject.onNext(new OnDrawResult(startTime, endTime)));
		
		chart.setDescription("");
		// The hole is 52% of the radius and the transparent circle reaches 57%, which leaves a 5%
		// band around the hole.
		chart.setHoleRadius(52f);
		chart.setTransparentCircleRadius(57f);
		
		chart.setCenterText("");
		chart.setCenterTextSize(9f);
		
	    // Slices show shares of the total. For example, entries 30, 50, 60 and 60 sum to 200 and
	    // read 15%, 25%, 30% and 30%.
	    chart.setUsePercentValues(true);
	    
	    // Extra space on the left, top, right and bottom; the right side, where the legend sits,
	    // gets the most.
	    chart.setExtraOffsets(5, 10, 50, 10);

		// The formatter, text size and text colour are set on the item's own data object before it
		// is given to the chart, so they are applied to it again at every bind.
		data.setValueFormatter(new PercentFormatter());
		
		data.setValueTextSize(11f);
		data.setValueTextColor(Color.WHITE);
		
		chart.setData((PieData) data);
		
		Legend l = chart.getLegend();
		l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
		l.setYEntrySpace(0f);
		l.setYOffset(0f);
		
		chart.animateY(900);
	}
	
	private SpannableString generateCenterText(Context context) {
		SpannableString s = new SpannableString("Example Labs");
		s.setSpan(new RelativeSizeSpan(1.6f), 0, s.length(), 0);
		s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.haka_dm_fm_orange)), 0, s.length(), 0);
		return s;
	}

}
