/*
 * Adapts the fragment's chart data list to a RecyclerView, picking a line, bar or pie holder from
 * each item's data class. Each created holder gets its own draw subject and a tag such as LINE0 or
 * BAR3. Both are reported to the ChartSubjectInterface before the holder is built. Each holder
 * also gets a width tied to the list's current width.
 */
package com.nornetec.haka.datamanipulation.fragment.rendering.multichart.listviewitems;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nornetec.haka.datamanipulation.R;
import com.nornetec.haka.datamanipulation.fragment.rendering.multichart.ChartSubjectInterface;
import com.nornetec.haka.datamanipulation.model.result.partial.OnDrawResult;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.PieData;

import java.util.List;

import rx.subjects.PublishSubject;

public class MyAdapter extends RecyclerView.Adapter<BaseChartViewHolder> {

	private final List<ChartData<?>> mDataset;
	private final ChartSubjectInterface<OnDrawResult> mSubjects;
	/**
	 * Read only for its width when new items are sized.
	 */
	private final View recyclerView;

	private static final int TYPE_LINE = 1;
	private static final int TYPE_BAR = 2;
	private static final int TYPE_PIE = 3;
	
	/**
	 * Per-type counters start at -1, so the first holder of each type is tagged 0. They count
	 * holders created, and a reused holder keeps its tag whatever item it shows.
	 */
	private int tagIndexLine = -1;
	private int tagIndexBar = -1;
	private int tagIndexPie = -1;

	public MyAdapter(List<ChartData<?>> aDataset, ChartSubjectInterface<OnDrawResult> aSubjects, View aRecyclerView) {
		this.mDataset = aDataset;
		this.mSubjects = aSubjects;
		this.recyclerView = aRecyclerView;
	}

	@Override
	public int getItemViewType(int position) {
		if(mDataset.get(position) instanceof LineData){
			return TYPE_LINE;
		}else if(mDataset.get(position) instanceof BarData){
			return TYPE_BAR;
		}else if(mDataset.get(position) instanceof PieData){
			return TYPE_PIE;
		}
		
		// Any other data class falls back to the base class's view type.
		return super.getItemViewType(position);
	}

	// Create new views (invoked by the layout manager)
	@Override
	public BaseChartViewHolder onCreateViewHolder(ViewGroup parent,
												  int viewType) {

		// One subject per holder, not per item, so a recycled holder reports the draws of every
		// item bound to it on the same subject.
		PublishSubject<OnDrawResult> subject = PublishSubject.create();
		String tag = getTag(viewType);
		 
		mSubjects.add(subject, tag);
		BaseChartViewHolder holder = null;
		View chart = null;
		switch (viewType) {
			case TYPE_LINE:
				chart = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_linechart, parent, false);
				holder = new LineChartViewHolder(chart, subject, tag);
				break;
			case TYPE_BAR:
				chart = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_barchart, parent, false);
				holder = new BarChartViewHolder(chart, subject, tag);
				break;
			case TYPE_PIE:
				chart = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_piechart, parent, false);
				holder = new PieChartViewHolder(chart, subject, tag);
				break;
		}

		if (chart != null) {
			// Just under half the list width, so two items fit with a strip of a third showing.
			// For example, 1080 px gives 514 px; two items take 1028 px, leaving 52. If the list
			// has no width yet, getWidth() is 0 and so is the item width.
			int width = (int) (recyclerView.getWidth() / 2.1f);
			chart.setMinimumWidth(width);
			chart.getLayoutParams().width = width;
			chart.requestLayout();
		}
		
		return holder;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(BaseChartViewHolder holder, int position) {
		// The holder casts the item to its own data type. This holds because the view type came
		// from the same item's class.
		holder.onBindViewHolder(mDataset.get(position));
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return mDataset.size();
	}
	
	private String getTag(int type){
		
		switch (type) {
			case TYPE_LINE:
				tagIndexLine++;
				return "LINE"+tagIndexLine;
			case TYPE_BAR:
				tagIndexBar++;
				return "BAR"+tagIndexBar;
			case TYPE_PIE:
				tagIndexPie++;
				return "PIE"+tagIndexPie;
		}
		
		return "";
	}
}
