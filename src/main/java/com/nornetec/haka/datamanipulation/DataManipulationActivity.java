/*
 * Runs a data manipulation benchmark as a chain of fragments shown one at a time in the root
 * layout: data loading, then line, bar, pie, real-time and multi-chart tests. Fragments report
 * back through addResult, addRenderResult, onDataLoadingFinished and onChartTestFinished, and each
 * stage bumps the progress indicator. When the last chart test ends, render samples grouped by
 * test name are averaged into draws per second and added to the results. The workload then
 * finishes after a one second delay. buildWorkloadResult turns every collected result into a typed
 * secondary result item.
 */
package com.nornetec.haka.datamanipulation;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.haka.datamanipulation.fragment.loading.DataLoadingFragment;
import com.nornetec.haka.datamanipulation.fragment.rendering.BarChartFragment;
import com.nornetec.haka.datamanipulation.fragment.rendering.LineChartFragment;
import com.nornetec.haka.datamanipulation.fragment.rendering.PieChartFragment;
import com.nornetec.haka.datamanipulation.fragment.rendering.RealtimeChartFragment;
import com.nornetec.haka.datamanipulation.fragment.rendering.multichart.MultiChartFragment;
import com.nornetec.haka.datamanipulation.model.DataPoint;
import com.nornetec.haka.datamanipulation.model.result.BaseResult;
import com.nornetec.haka.datamanipulation.model.result.ReadDataResult;
import com.nornetec.haka.datamanipulation.model.result.RenderDataResult;
import com.nornetec.haka.datamanipulation.util.MathUtil;
import com.github.mikephil.charting.utils.Utils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.internal.util.SubscriptionList;
import rx.schedulers.Schedulers;

public class DataManipulationActivity extends BaseWorkloadActivity {

	private static final String TAG = DataManipulationActivity.class.getSimpleName();
	/**
	 * Step index passed to the progress indicator. Each updateProgress call uses it and then
	 * increments it, so loading is step 0 and the multi-chart test is step 5.
	 */
	private int globalWorkloadProgress = 0;
	private RelativeLayout progressIndicator;

	private List<BaseResult> results = new ArrayList<>();
	private List<DataPoint> data;
	/**
	 * Render samples keyed by test name; each list becomes one averaged result in
	 * processRenderResults.
	 */
	private Map<String, List<RenderDataResult>> allRenderResults = new HashMap<>();
	/**
	 * Holds the delayed finish timer so that onStop can cancel it.
	 */
	private SubscriptionList subscriptionList = new SubscriptionList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_manipulation);
		Utils.init(this);

		progressIndicator = (RelativeLayout) findViewById(R.id.subtest_progress_indicator);
		// Returning true consumes every touch on the overlay, so the user cannot interact with the
		// charts under it.
		findViewById(R.id.flOverlay).setOnTouchListener((view, event) -> true);

		initializeProgressIndicator(progressIndicator, getString(R.string.haka_dataman_workloadname), getResources().getInteger(
				R.integer.haka_workload_max_progress));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unsubscribes a pending finish timer, so super.workloadFinished does not run after the
		// activity has stopped.
		subscriptionList.clear();
	}

	private void showNewFragmentNoAnim(Fragment fragment, String tag) {
		FragmentManager fragmentManager = getFragmentManager();
		// Clearing the whole back stack and not adding this transaction leaves only the current
		// test fragment, so Back cannot return to an earlier stage.
		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentManager.beginTransaction().disallowAddToBackStack().replace(R.id.flRoot, fragment, tag).commit();
	}

	private void showNewFragment(Fragment fragment, String tag) {
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentManager.beginTransaction().disallowAddToBackStack()
				.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left).replace(R.id.flRoot, fragment, tag).commit();
	}

	@Override
	public void startRunningWorkload() {
		results.clear();
		updateProgress(R.string.loading_data);
		Log.d(TAG, "Starting data loading");
		DataLoadingFragment loadingFragment = DataLoadingFragment.newInstance();
		showNewFragmentNoAnim(loadingFragment, DataLoadingFragment.class.getSimpleName());
	}

	private void updateProgress(int progressName) {
		String progressString = getString(progressName);
		updateProgressIndicator(progressIndicator, progressString, globalWorkloadProgress);
		globalWorkloadProgress++;
	}

	@Override
	public void workloadFinished() {
		Log.d(TAG, "Workload finishing in 1 second");
		// The one second wait runs on a new thread, and the finish call is delivered back on the
		// main thread.
		Subscription unsubscribe = Observable.timer(1000, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> super.workloadFinished());
		subscriptionList.add(unsubscribe);
	}

	@Override
	public WorkloadResult buildWorkloadResult() {
		// Both test families are loaded so that the name lookups below can resolve result types.
		TestDb.load(BenchmarkTestFamily.PCMA_WORK_V3);
		TestDb.load(BenchmarkTestFamily.PCMA_WORK_V3_BATTERY);

		// The primary value is 0 with status OK; the measured values travel only as secondary
		// items.
		WorkloadResult workloadResult = new WorkloadResult(0, Status.OK);
		ImmutableList.Builder<TypedWorkloadResultItem> resultItems = ImmutableList.builder();
		for (BaseResult baseResult : results) {

			// Each result name must be a Java constant name that TestDb knows for the loaded
			// families.
			ResultType resultType = TestDb.getResultTypeByJavaConstantName(baseResult.getName());
			resultItems.add(new TypedWorkloadResultItem(resultType, baseResult.getValue()));
		}
		workloadResult.setSecondaryResultItems(resultItems.build());
		return workloadResult;
	}

	public void onDataLoadingFinished() {
		updateProgress(R.string.label_line_chart_test_info);
		Log.d(TAG, "Starting line chart test");
		showNewFragment(LineChartFragment.newInstance(), LineChartFragment.class.getSimpleName());
	}

	/**
	 * next holds the tag of the test that just ended. Each branch starts the following test, and
	 * any tag not listed ends the chain with result processing.
	 */
	public void onChartTestFinished(String next) {
		if (next.equals(getString(R.string.tag_line_chart))) {
			Log.d(TAG, "Starting bar chart test");
			updateProgress(R.string.label_bar_chart_test_info);
			showNewFragment(BarChartFragment.newInstance(), BarChartFragment.class.getSimpleName());
		} else if (next.equals(getString(R.string.tag_bar_chart))) {
			Log.d(TAG, "Starting pie chart test");
			updateProgress(R.string.label_pie_chart_test_info);
			showNewFragment(PieChartFragment.newInstance(), PieChartFragment.class.getSimpleName());
		} else if (next.equals(getString(R.string.tag_pie_chart))) {
			Log.d(TAG, "Starting real-time chart test");
			updateProgress(R.string.label_realtime_chart_test_info);
			showNewFragment(RealtimeChartFragment.newInstance(), RealtimeChartFragment.class.getSimpleName());
		} else if (next.equals(getString(R.string.tag_realtime_chart))) {
			Log.d(TAG, "Starting multiple chart test");
			updateProgress(R.string.label_multi_chart_test_info);
			showNewFragment(MultiChartFragment.newInstance(), MultiChartFragment.class.getSimpleName());
		} else {
			Log.d(TAG, "Processing results");
			processRenderResults();
		}
	}

	private void processRenderResults() {
		// Keys are visited in HashMap order, so the order of the averaged results is unspecified.
		for (String resultName : allRenderResults.keySet()) {
			List<RenderDataResult> renderResults = allRenderResults.get(resultName);
			if (renderResults == null) {
				continue;
			}
			addResult(MathUtil.getAverageDrawPerSecond(resultName, renderResults));
		}
		workloadFinished();
	}

	public void addResult(BaseResult result) {
		if (result instanceof ReadDataResult) {
			// A read result also replaces the data points returned by getData. Every result, read
			// or averaged, is kept for buildWorkloadResult.
			setData(((ReadDataResult) result).getDataPoints());
		}

		results.add(result);

	}

	public void addRenderResult(String testName, RenderDataResult dataResult) {
		// Creates the list on the first sample for a test name, then appends samples in arrival
		// order.
		List<RenderDataResult> renderResults = allRenderResults.get(testName);
		if (renderResults == null) {
			renderResults = new ArrayList<>();
			allRenderResults.put(testName, renderResults);
		}

		renderResults.add(dataResult);
	}

	public void setData(List<DataPoint> data) {
		this.data = data;
	}

	public List<DataPoint> getData() {
		return data;
	}
}
