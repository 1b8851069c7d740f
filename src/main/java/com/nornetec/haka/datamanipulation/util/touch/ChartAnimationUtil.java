/*
 * Wraps chart animations and synthetic touch gestures as single-item observables. Each one records
 * a readable label for the running step and then holds completion for a fixed delay. The action
 * runs on subscription: on the main thread for chart animations, and on the computation scheduler
 * for gestures, which MotionUtils then posts to the view. The label sits in a volatile field, so
 * other threads can read it through getCurrentExperiment while steps run.
 */
package com.nornetec.haka.datamanipulation.util.touch;

import android.content.Context;
import android.view.View;

import com.nornetec.haka.datamanipulation.R;
import com.github.mikephil.charting.charts.Chart;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChartAnimationUtil {
    private MotionUtils motionUtils = new MotionUtils();
    private final String experimentTag;
    private Context context;
    /**
     * Written by whichever scheduler ran the latest step, and null until the first step runs.
     */
    private volatile String currentExperiment;

    public ChartAnimationUtil(Context context, String experimentTag) {
        this.experimentTag = experimentTag;
        this.context = context;
    }

    public void enableTouchVisualizer(TouchVisualizer touchVisualizer) {
        this.motionUtils.enableTouchVisualizer(touchVisualizer);
    }

    public void clear() {
        motionUtils.clear();
    }

    public String getCurrentExperiment() {
        return currentExperiment;
    }

    /**
     * Only the first matching branch runs: both flags animate X and Y for 4 s, X alone for 4 s and
     * Y alone for 1 s. With neither flag nothing animates and the label stays unchanged. The 5 s
     * delay holds back both the item and completion, so a subscriber moves on only after the
     * animation has had time to play.
     */
    public Observable<?> animateChart(final Chart chart, final boolean xEnabled,
                                      final boolean yEnabled, int number) {
        return
                Observable.just(1)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(val -> {
                    if (xEnabled && yEnabled) {
                        updateExperimentTag(getString(R.string.display_test_anim_xy, number));
                        chart.animateXY(4000, 4000);
                    } else if (xEnabled) {
                        updateExperimentTag(getString(R.string.display_test_anim_x, number));
                        chart.animateX(4000);
                    } else if (yEnabled) {
                        updateExperimentTag(getString(R.string.display_test_anim_y, number));
                        chart.animateY(1000);
                    }
                })
                .delay(5, TimeUnit.SECONDS);
    }

    /**
     * Only chart animations get the experimentTag prefix; the gesture methods store the bare
     * resource string.
     */
    private void updateExperimentTag(String newTag) {
        this.currentExperiment = this.experimentTag + "_" + newTag;
    }

    public void scrollNow(View v, boolean right) {
        motionUtils.sendScroll(v, right, MotionUtils.HORIZONTAL, 0.5f);
    }

    public Observable<?> scroll(final View v, final boolean right, int number) {
        return scroll(v, right, number, 0.5f);
    }

    /**
     * startPointPercentage sets the position across the scroll axis, and MotionUtils takes its
     * absolute value modulo 1. The gesture's posted events and visualizer reset end within about
     * 0.7 s, well inside the 2 s delay.
     */
    public Observable<?> scroll(final View v, final boolean right, int number, float startPointPercentage) {
        return
                Observable.just(1)
                .observeOn(Schedulers.computation())
                .doOnNext(val -> {
                    currentExperiment = right ? getString(R.string.display_test_scroll_right, number)
                            : getString(R.string.display_test_scroll_left, number);
                    motionUtils.sendScroll(v, right, MotionUtils.HORIZONTAL, startPointPercentage);
                })
                .delay(2, TimeUnit.SECONDS);
    }

    /**
     * Always sweeps 180 degrees, and its posted events span about half a second before the 4 s
     * delay ends.
     */
    public Observable<?> circ(final View v, final boolean clockwise, int number) {
        return
                Observable.just(1)
                .observeOn(Schedulers.computation())
                .doOnNext(val -> {
                    currentExperiment = clockwise ? getString(R.string.display_test_circ_clock, number)
                            : getString(R.string.display_test_circ_cclock, number);
                    motionUtils.sendCircularMotion(v, clockwise, 180);
                })
                .delay(4, TimeUnit.SECONDS);
    }

    public Observable<?> zoom(final View v, final int orientation, final boolean out, int number) {
        return
                Observable.just(1)
                .observeOn(Schedulers.computation())
                .doOnNext(val -> {
                    // The horizontal strings are used only for MotionUtils.HORIZONTAL and the
                    // vertical strings for any other value, while sendZoom treats unknown values
                    // as horizontal.
                    if (orientation == MotionUtils.HORIZONTAL) {
                        currentExperiment = out ? getString(R.string.display_test_zoom_hor_in, number)
                                : getString(R.string.display_test_zoom_hor_out, number);
                    } else {
                        currentExperiment = out ? getString(R.string.display_test_zoom_ver_in, number)
                                : getString(R.string.display_test_zoom_ver_out, number);
                    }
                    motionUtils.sendZoom(v, orientation, out);
                })
                .delay(2, TimeUnit.SECONDS);
    }

    /**
     * Formats a string resource with the step number through the stored Context.
     */
    private String getString(int resId, Object... params) {
        return context.getString(resId, params);
    }
}
