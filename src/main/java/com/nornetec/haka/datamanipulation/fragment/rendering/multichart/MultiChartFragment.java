/*
 * Runs a timed scrolling test over a horizontal list of 50 generated line, bar and pie charts and
 * hands the measured draw times to the host activity. Each chart holder's draw subject, plus one
 * for the whole list, is pushed into aggregateSubject and merged into one stream. testSubject cuts
 * that stream into windows, and each non-empty window becomes one RenderDataResult. The start is
 * requested from onResume or from the end of the enter animation, and it runs once, one second
 * later, through a posted runnable. A ticker then closes a window every three seconds and scrolls
 * the list on the first twelve ticks; its completion completes testSubject, which ends the stream
 * and reports the finish. onStop either cancels a pending start or tears the running test down.
 */
package com.nornetec.haka.datamanipulation.fragment.rendering.multichart;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornetec.haka.datamanipulation.DataManipulationActivity;
import com.nornetec.haka.datamanipulation.R;
import com.nornetec.haka.datamanipulation.fragment.rendering.multichart.listviewitems.CustomRecyclerView;
import com.nornetec.haka.datamanipulation.fragment.rendering.multichart.listviewitems.MyAdapter;
import com.nornetec.haka.datamanipulation.model.result.RenderDataResult;
import com.nornetec.haka.datamanipulation.model.result.partial.OnDrawResult;
import com.nornetec.haka.datamanipulation.util.touch.ChartAnimationUtil;
import com.nornetec.haka.datamanipulation.util.touch.TouchVisualizer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.internal.util.SubscriptionList;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class MultiChartFragment extends Fragment implements ChartSubjectInterface<OnDrawResult> {
    private static final String TAG = MultiChartFragment.class.getSimpleName();
    /**
     * Twelve scrolls in all: the first six go forwards and the next six go backwards.
     */
    private static final int N_SWIPE = 12;
    /**
     * The three chart types are cycled over 50 items, which gives 17 line, 17 bar and 16 pie
     * charts (see generateDataSet).
     */
    private static final int N_CHARTS = 50;
    /**
     * Delay between a start request and startTest running from the view's message queue.
     */
    private static final int TEST_DELAY_MILLIS = 1000;

    private CustomRecyclerView recyclerView;

    /**
     * Holds the result pipeline and, once started, the ticker, so onStop can end both with one
     * unsubscribe.
     */
    private SubscriptionList subscriptionList = new SubscriptionList();
    /**
     * True once a start has been posted. Only onStop clears it, and only before the test has
     * started, so repeated requests post the runnable once until then.
     */
    private boolean startRequested = false;
    /**
     * Set by startTest and never cleared, so the test runs at most once per fragment instance.
     */
    private boolean testStarted = false;

    // Posted once per request so a pending start can be cancelled in onStop
    private final Runnable startTestRunnable = this::startTest;
    /**
     * Each item is a stream of draw results. merge only picks up streams pushed after the pipeline
     * in onCreateView has subscribed.
     */
    private PublishSubject<Observable<OnDrawResult>> aggregateSubject = PublishSubject.create();
    /**
     * Each item closes the current buffer of draw results; buffer does not read the Boolean value
     * itself. Completing this subject flushes the last buffer and completes the pipeline.
     */
    private PublishSubject<Boolean> testSubject = PublishSubject.create();

    /**
     * Handling touch visualization and automation
     */
    ChartAnimationUtil anim;


    public static MultiChartFragment newInstance() {
        MultiChartFragment fragment = new MultiChartFragment();
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_chart, container, false);

        recyclerView = (CustomRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The fragment is passed as the ChartSubjectInterface, so every holder the adapter creates
        // reports its draw subject through add.
        RecyclerView.Adapter<?> mAdapter = new MyAdapter(generateDataSet(), this, recyclerView);
        recyclerView.setAdapter(mAdapter);

        // The same resource tag also labels the results and the finish report.
        anim = new ChartAnimationUtil(view.getContext(), getTestTag());
        anim.enableTouchVisualizer((TouchVisualizer) view.findViewById(R.id.vTouchVisualizer));

        // Flattens all draw subjects into one stream and groups their results into lists, one list
        // per testSubject item. Empty lists are dropped, and each remaining list is wrapped under
        // the name MultiChart and delivered to testResultObserver on the main thread. Because
        // aggregateSubject is a PublishSubject, only streams pushed after this subscribe are
        // merged.
        subscriptionList.add(Observable.merge(aggregateSubject)
                .buffer(testSubject)
                .filter(list -> !list.isEmpty())
                .map(chartDataResult -> new RenderDataResult("MultiChart", chartDataResult))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(testResultObserver));

        //Subject for the draw times of the whole list
        final PublishSubject<OnDrawResult> listResult = PublishSubject.create();
        // Each draw of the whole list reports its start and end times, in addition to the
        // per-chart timings from the holders.
        recyclerView.setOnListViewDrawDispatchListener((startTime, endTime) -> listResult.onNext(new OnDrawResult(startTime, endTime)));
        // Pushed after the subscribe above, so the list's own timings are part of the merged
        // stream.
        aggregateSubject.onNext(listResult);

        return view;
    }

    /**
     * Position i picks the type by i % 3 (0 line, 1 bar, 2 pie), so i = 0, 1, 2, 3 give line, bar,
     * pie, line. The adapter later picks each holder type from the item's class. i + 1 is passed
     * on as a 1-based item number.
     */
    private List<ChartData<?>> generateDataSet() {

        List<ChartData<?>> dataSet = new ArrayList<>();

        for (int i = 0; i < N_CHARTS; i++) {
            if (i % 3 == 0) {
                dataSet.add(generateDataLine((i + 1)));
            } else if (i % 3 == 1) {
                dataSet.add(generateDataBar(i + 1));
            } else if (i % 3 == 2) {
                dataSet.add(generateDataPie(i + 1));
            }
        }

        return dataSet;
    }

    /**
     * The adapter calls this once per created holder, not once per item, so the number of merged
     * streams follows how many holders the RecyclerView creates. The name is only logged.
     */
    @Override
    public void add(final PublishSubject<OnDrawResult> subject, final String name) {
        Log.d(TAG, "Subject added. Tag: " + name);
        aggregateSubject.onNext(subject);
    }

    /**
     * One of two start triggers; the other is the end of the enter animation in onCreateAnimator.
     */
    @Override
    public void onResume() {
        super.onResume();
        startTestIfNecessary();
    }

    /**
     * For a started test, clearing the animation util and unsubscribing stops both the ticker and
     * the pipeline, so testSubject is never completed and onChartTestFinished is not called.
     * testStarted and startRequested stay true, so a later onResume does not start the test again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (!testStarted) {
            // Not started yet: drop the pending start so the next onResume schedules it again.
            startRequested = false;
            if (getView() != null) getView().removeCallbacks(startTestRunnable);
            return;
        }
        anim.clear();
        subscriptionList.unsubscribe();
    }

    /**
     * Only the slide_in_right entry animation gets a listener. Any other transition uses the
     * default animator and relies on onResume alone to request the start.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

        if (nextAnim == R.animator.slide_in_right) {
            Log.d(TAG, "Entering with animation");
            final Animator animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Requests the start once the slide-in ends. If onResume already posted it,
                    // startRequested makes this call do nothing.
                    startTestIfNecessary();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            return animator;
        } else {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
    }

    /**
     * Posting needs the fragment's view. Without a view nothing is posted and startRequested stays
     * false, so a later call can try again. The runnable runs TEST_DELAY_MILLIS (1000 ms) after
     * the request.
     */
    private void startTestIfNecessary() {
        if (!startRequested && getView() != null) {
            startRequested = true;
            getView().postDelayed(startTestRunnable, TEST_DELAY_MILLIS);
        }
    }

    /**
     * Runs at most once; any further call only logs an error.
     */
    protected void startTest() {
        if (testStarted) {
            Log.e(TAG, "startTest() called more than once");
            return;
        }
        testStarted = true;

        // Ticks come at 0, 3, ... 36 s, which is 13 ticks with ids 0 to 12. Ids 0 to 11 each close
        // a window and then scroll; id 12 only closes the window of the last scroll. Tick 0 closes
        // the window holding the draws made before the first scroll, and tick n closes the window
        // opened by scroll n-1. onNext runs on the main thread because scrolling touches views.
        subscriptionList.add(Observable.interval(0, 3, TimeUnit.SECONDS, Schedulers.computation())
                .take(N_SWIPE + 1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
                .subscribe(new Observer<Long>() {
                    // After the 13th tick, completing testSubject makes buffer emit whatever it
                    // still holds and then complete, which reaches testResultObserver.onCompleted.
                    @Override
                    public void onCompleted() {
                        testSubject.onCompleted();
                    }

                    // Errors from the ticker are passed to the result pipeline, whose observer
                    // reports a failed workload.
                    @Override
                    public void onError(Throwable e) {
                        testSubject.onError(e);
                    }

                    @Override
                    public void onNext(Long id) {
                        // Swipe forwards while id < 6
                        // and backwards while 6 <= id < 12
                        if (id < N_SWIPE / 2) {
                            Log.d(TAG, "Test swipe forwards. id: " + id);
                            testSubject.onNext(true);
                            sendScroll(true);
                        } else if (id < N_SWIPE) {
                            Log.d(TAG, "Test swipe backwards. id: " + id);
                            testSubject.onNext(false);
                            sendScroll(false);
                        } else {
                            testSubject.onNext(false);
                        }

                    }
                }));
    }

    /**
     * Read from string resources, so the fragment must be attached when this is called.
     */
    private String getTestTag() {
        return getString(R.string.tag_multi_chart);
    }

    ///////// CHART DATA RESULT OBSERVER

    /**
     * Test result observer. Adds each render data result to the activity and reports when the test finishes.
     */
    private Observer<RenderDataResult> testResultObserver = new Subscriber<RenderDataResult>() {
        // Runs when testSubject completes after the last tick. Like every callback here, it needs
        // the host activity to be a DataManipulationActivity.
        @Override
        public void onCompleted() {
            Log.d(TAG, "Test completed");
            ((DataManipulationActivity) getActivity()).onChartTestFinished(getTestTag());
        }

        // Reached from a ticker error forwarded through testSubject, or from a failure inside the
        // pipeline.
        @Override
        public void onError(Throwable e) {
            Log.e(TAG, "Error during multi chart test. " + e.getMessage(), e);
            ((DataManipulationActivity) getActivity()).workloadFailed("Error during multi chart test");
        }

        // Each result holds the draw timings of one non-empty window.
        @Override
        public void onNext(RenderDataResult result) {
            addResult(result, getTestTag());
        }
    };

    /**
     * Adds a render result to the activity
     */
    protected void addResult(RenderDataResult result, String tag) {
        ((DataManipulationActivity) getActivity()).addRenderResult(tag, result);
    }

    /////////// GENERATE CHART DATA SETS
    private LineData generateDataLine(int cnt) {

        // Colour for the second line and its circles; the first set is given no colour here.
        int mOrange = getResources().getColor(R.color.haka_dm_fm_orange);

        ArrayList<Entry> e1 = new ArrayList<Entry>();

        for (int i = 0; i < 12; i++) {
            // Random whole numbers from 40 to 104, since (int) (r * 65) is 0 to 64, one for each x
            // index from 0 to 11.
            e1.add(new Entry((int) (Math.random() * 65) + 40, i));
        }

        LineDataSet d1 = new LineDataSet(e1, "New DataSet " + cnt + ", (1)");
        d1.setLineWidth(2.5f);
        d1.setCircleRadius(4.5f);
        d1.setHighLightColor(Color.rgb(244, 117, 117));
        d1.setDrawValues(false);

        ArrayList<Entry> e2 = new ArrayList<Entry>();

        for (int i = 0; i < 12; i++) {
            // The second line follows the first one 30 lower, so its values run from 10 to 74; for
            // example, 87 in the first set gives 57.
            e2.add(new Entry(e1.get(i).getVal() - 30, i));
        }
        LineDataSet d2 = new LineDataSet(e2, "New DataSet " + cnt + ", (2)");
        d2.setLineWidth(2.5f);
        d2.setCircleRadius(4.5f);
        d2.setHighLightColor(Color.rgb(244, 117, 117));
        d2.setColor(mOrange);
        d2.setCircleColor(mOrange);
        d2.setDrawValues(false);

        ArrayList<ILineDataSet> sets = new ArrayList<ILineDataSet>();
        sets.add(d1);
        sets.add(d2);

        // Twelve month labels, one for each x index used above.
        LineData cd = new LineData(getMonths(), sets);
        return cd;
    }

    private BarData generateDataBar(int cnt) {

        ArrayList<BarEntry> entries1 = new ArrayList<BarEntry>();

        for (int i = 0; i < 12; i++) {
            // Random whole numbers from 30 to 99, one for each month index.
            entries1.add(new BarEntry(30 + (int) (Math.random() * 70), i));
        }

        ArrayList<Integer> colors = new ArrayList<>();
        // Seven colours for twelve bars. The library repeats the list by index, so bar 7 gets the
        // first colour again.
        colors.add(0xFFF87D1B);
        colors.add(0xFF74C539);
        colors.add(0xFF9155C8);
        colors.add(0xFF594E60);
        colors.add(0xFF3CB7F1);
        colors.add(0xFFD23334);
        colors.add(0xFF8085A7);

        BarDataSet ds1 = new BarDataSet(entries1, "New DataSet " + cnt);
        ds1.setBarSpacePercent(20f);   //make nice spaces between columns
        ds1.setColors(colors);
        ds1.setHighLightAlpha(255);

        BarData d = new BarData(getMonths(), ds1);
        return d;
    }

    private PieData generateDataPie(int cnt) {

        ArrayList<Entry> entries1 = new ArrayList<Entry>();

        for (int i = 0; i < 4; i++) {
            // Four random values from 30 to 99, one for each quarter label; the pie holder shows
            // them as percentages of their sum.
            entries1.add(new Entry(30 + (int) (Math.random() * 70), i));
        }

        PieDataSet ds1 = new PieDataSet(entries1, "");

        ArrayList<Integer> colors = new ArrayList<>();
        // The four slices use only the first four colours.
        colors.add(0xFFF87D1B);
        colors.add(0xFF74C539);
        colors.add(0xFF9155C8);
        colors.add(0xFF594E60);
        colors.add(0xFF3CB7F1);
        colors.add(0xFFD23334);
        colors.add(0xFF8085A7);

        ds1.setSliceSpace(2f);
        ds1.setColors(colors);

        PieData d = new PieData(getQuarters(), ds1);
        return d;
    }

    /**
     * Four labels, matching the four pie entries.
     */
    private ArrayList<String> getQuarters() {

        ArrayList<String> q = new ArrayList<>();
        q.add("1Q");
        q.add("2Q");
        q.add("3Q");
        q.add("4Q");

        return q;
    }

    /**
     * Twelve labels for the twelve line and bar entries; a new list is built on each call.
     */
    private ArrayList<String> getMonths() {

        ArrayList<String> m = new ArrayList<String>();
        m.add("Jan");
        m.add("Feb");
        m.add("Mar");
        m.add("Apr");
        m.add("May");
        m.add("Jun");
        m.add("Jul");
        m.add("Aug");
        m.add("Sep");
        m.add("Okt");
        m.add("Nov");
        m.add("Dec");

        return m;
    }


    /**
     * Scrolls the recyclerview forwards or backwards through the animation util.
     *
     * @param right Scroll forwards if true, backwards if false
     */
    public void sendScroll(boolean right) {
        // Called from the ticker's onNext on the main thread, because scrolling moves views.
        anim.scrollNow(recyclerView, right);
    }
}
