package com.nornetec.haka.datamanipulation.fragment.rendering;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.util.Log;
import android.view.View;

import com.nornetec.haka.datamanipulation.DataManipulationActivity;
import com.nornetec.haka.datamanipulation.R;
import com.nornetec.haka.datamanipulation.model.result.RenderDataResult;
import com.nornetec.haka.datamanipulation.model.result.partial.OnDrawResult;
import com.nornetec.haka.datamanipulation.util.touch.ChartAnimationUtil;
import com.nornetec.haka.datamanipulation.util.touch.TouchVisualizer;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.Chart;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.internal.util.SubscriptionList;
import rx.subjects.PublishSubject;

/**
 * Base for the chart benchmark screens. A subclass assigns chart in onCreateView, then calls
 * setupChart before setting data. The test starts once, TEST_DELAY_MILLIS after the view is
 * resumed or the slide-in ends. It then collects the redraws that happen during each step.
 */
public abstract class BaseChartFragment extends Fragment {

    protected static final String TAG = "BaseChartFragment";

    // Chart we're working with
    protected Chart chart;

    // Animation controller
    protected ChartAnimationUtil anim;

    // Subscription objects
    private SubscriptionList subscriptionList = new SubscriptionList();
    /**
     * Created in setupChart. It gets one OnDrawResult per chart redraw, on whatever thread the
     * chart redraws.
     */
    private PublishSubject<OnDrawResult> chartSubject;

    // Internal state
    private boolean startRequested = false, testStarted = false;

    // Posted once per request so a pending start can be cancelled in onStop
    private final Runnable startTestRunnable = this::startTest;

    /**
     * Gives layout and the first draw time to settle before measuring.
     */
    private static final int TEST_DELAY_MILLIS = 500;

    /**
     * Requires chart to be non-null. getTestTag() is called here, so the fragment must already be
     * attached for getString to work.
     */
    protected void setupChart(View view) {

        // Setup animation controller, touch visualizer and the OnDrawn response
        anim = new ChartAnimationUtil(view.getContext(), getTestTag());
        anim.enableTouchVisualizer((TouchVisualizer) view.findViewById(R.id.vTouchVisualizer));

        chart.setDescription("");         // Disable the description that says 'Description Label'
        chart.setTouchEnabled(true);          // Enable touch

        // Disable pinch zoom and the right Y axis
        if (chart instanceof BarLineChartBase) {
            ((BarLineChartBase) chart).setPinchZoom(false);

            ((BarLineChartBase) chart).getAxisRight().setEnabled(false); // Disable right YAxis
        }

        chart.setExtraOffsets(5, 5, 5, 5);

        // Notify measurements on data draw.
        chartSubject = PublishSubject.create();
        chart.setOnChartRedrawnListener((xViewRatio, yViewRatio) ->
                chartSubject.onNext(new OnDrawResult(xViewRatio, yViewRatio)));
    }

    @Override
    public void onResume() {
        super.onResume();
        startTestIfNecessary();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!testStarted) {
            // Not started yet: drop the pending start so the next onResume schedules it again.
            startRequested = false;
            if (getView() != null) getView().removeCallbacks(startTestRunnable);
            return;
        }
        // Detaching the listener and unsubscribing ends the run for good. startRequested and
        // testStarted stay true, so a later onResume will not start a new test.
        chart.setOnChartRedrawnListener(null);
        anim.clear();
        subscriptionList.unsubscribe();
    }

    private void startTestIfNecessary() {
        // Called from both onResume() and the enter animation; only the first call schedules the test
        if (!startRequested && getView() != null) {
            startRequested = true;
            // postDelayed needs the view. A null view skips scheduling without setting the flag,
            // so a later call can still start the test.
            getView().postDelayed(startTestRunnable, TEST_DELAY_MILLIS);
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Only the slide_in_right enter transition gets the listener. Every other transition keeps
        // the default behaviour.
        if (nextAnim == R.animator.slide_in_right) {
            // Slide in animation started
            Log.d(TAG, "Entering with animation");

            Animator animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    // This is whichever of this and onResume comes first. The flag makes the
                    // second one a no-op.
                    startTestIfNecessary();
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            return animator;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    protected void startTest() {
        // Guards against a second subscription that would double-count redraws.
        if (testStarted) {
            Log.e(TAG, "startTest() called more than once");
            return;
        }
        testStarted = true;

        // Each boundary emission closes a buffer. The first marker flushes redraws from before the
        // test (usually none; empty buffers are dropped in onNext). Each test step closes the
        // redraws made during it. The final marker arrives 2 s later and catches trailing redraws,
        // and then the stream completes.
        Subscription subscription = chartSubject
                // Bufferize the OnDraw events until test concatenated Observable is completed
                .buffer(Observable.concat(
                        Observable.just(new Object()),
                        getTestObservable(),
                        Observable.just(new Object()).delay(2, TimeUnit.SECONDS)))
                .map(onDrawResults -> {
                    Log.d(TAG, "Buffered onDraws: " + onDrawResults.size());
                    // The experiment is read when the buffer closes, so it names the step that
                    // just finished.
                    return new RenderDataResult(anim.getCurrentExperiment(), onDrawResults);
                })
                .observeOn(AndroidSchedulers.mainThread())
                // Subscribe to the results
                .subscribe(new Subscriber<RenderDataResult>() {
                    @Override
                    public void onCompleted() {
                        // Notify the Activity that we have finished the test
                        ((DataManipulationActivity) getActivity()).onChartTestFinished(getTestTag());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // After an error onCompleted never runs, so the activity is not told the
                        // test finished.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(RenderDataResult result) {
                        // Notify the Activity about the result
                        if (!result.getSingleResults().isEmpty()) {
                            Log.d(TAG, "New RenderDataResult: " + result.getValue() + " " + result.getUnitOfMeasure());
                            addResult(result, getTestTag());
                        }
                    }
                });
        // Kept so onStop can cancel it.
        subscriptionList.add(subscription);
    }

    /**
     * Allows subclasses to override how results are stored
     */
    protected void addResult(RenderDataResult result, String testTag) {
        ((DataManipulationActivity) getActivity()).addRenderResult(testTag, result);
    }

    /**
     * @return a concatenated Observable containing multiple Observables which represent different
     * sets of actions being performed in order.
     */
    protected abstract Observable<?> getTestObservable();

    protected abstract String getTestTag();
}
