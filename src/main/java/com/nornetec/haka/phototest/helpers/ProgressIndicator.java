/*
 * Counts a workload's progress steps up to a fixed maximum and forwards every update to the
 * workload's updateProgressIndicator. A null text marks the final update, which is checked against
 * the maximum. Overruns and early finishes are logged, and in DEV_MODE they are also passed to
 * Common.QA_assert.
 */
package com.nornetec.haka.phototest.helpers;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.haka.phototest.Common;

public class ProgressIndicator {
	private static final Logger Log = new Logger(ProgressIndicator.class);

	// Configurables
	private final BaseWorkloadActivity workload;
	private final RelativeLayout progressIndicatorLayout;
	private final String workloadName_LOG;
	private final int maxProgress;
	private final boolean DEV_MODE;

	// State
	private int currentProgress = 0;

	// API
	public ProgressIndicator(BaseWorkloadActivity workload_, RelativeLayout progressIndicatorLayout_, String workloadName_LOG_, int maxProgress_, boolean DEV_MODE_) {
		LinearLayout tmp = (LinearLayout)progressIndicatorLayout_.getChildAt(0);
		tmp.getChildAt(1);

		progressIndicatorLayout = progressIndicatorLayout_;
		workload = workload_;
		workloadName_LOG = workloadName_LOG_;
		maxProgress = maxProgress_;
		DEV_MODE = DEV_MODE_;
	}

	public void update(String text_LOG, boolean increment) {
		if (increment) {
			// At the cap the count stays put; for example, with maxProgress 5 a sixth increment
			// logs "6 > 5" and the count remains at 5.
			if (currentProgress >= maxProgress) {
				Log.w(String.format("Workload '%s' exceeded maximum progress range: %d > %d", workloadName_LOG, currentProgress + 1, maxProgress));
				if (DEV_MODE)
					Common.QA_assert(false, Log);
			}
			else
				currentProgress++;
		}

		Log.t(String.format("PROGRESS: '%s' step %d/%d", text_LOG, currentProgress, maxProgress));

		// For example, finishing at step 4 of 5 logs "4 != 5", yet the update is still forwarded.
		if (text_LOG == null && currentProgress != maxProgress) {
			Log.w(String.format("Workload '%s' did not complete with 100%%: %d != %d", workloadName_LOG, currentProgress, maxProgress));
			if (DEV_MODE)
				Common.QA_assert(false, Log);
		}

		workload.updateProgressIndicator(progressIndicatorLayout, text_LOG, currentProgress);
	}
}
