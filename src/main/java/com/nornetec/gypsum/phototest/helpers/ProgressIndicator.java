/*
 * Counts the steps of a workload against a fixed maximum and passes each message and step count to
 * the workload's progress display. update either advances one step or only refreshes the message.
 * A null message marks the end, at which point the count is expected to equal the maximum.
 * Overrunning the maximum and ending short are both logged as warnings and, in developer mode,
 * fail a QA assertion.
 */
package com.nornetec.gypsum.phototest.helpers;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.gypsum.phototest.Common;

public class ProgressIndicator {

    private static final Logger Log = new Logger(ProgressIndicator.class);

    private final RelativeLayout progressIndicatorLayout;
    private final BaseWorkloadActivity workload;

    private final String workloadName_LOG;   // for log
    private final int maxProgress;
    private final boolean DEV_MODE;
    private int currentProgress = 0;

    /**
     * @param workload
     * @param progressIndicatorLayout
     * @param workloadName_LOG
     * @param maxProgress
     * @param DEV_MODE
     */
    public ProgressIndicator(BaseWorkloadActivity workload, RelativeLayout progressIndicatorLayout, String workloadName_LOG, int maxProgress,
            boolean DEV_MODE) {
        final LinearLayout fillLayout = (LinearLayout) progressIndicatorLayout.getChildAt(0);
        final LinearLayout progressLayout = (LinearLayout) fillLayout.getChildAt(1);

        this.progressIndicatorLayout = progressIndicatorLayout;
        this.workload = workload;
        this.workloadName_LOG = workloadName_LOG;
        this.maxProgress = maxProgress;
        this.DEV_MODE = DEV_MODE;
    }

    public void update(String msg, boolean additionalStep) {
        if (additionalStep) {
            // The count is capped: with maxProgress 3, a fourth step logs "4 > 3" and the count
            // stays at 3.
            if (currentProgress >= maxProgress) {
                Log.w(String.format("Workload '%s' exceeded maximum progress range: %d > %d", workloadName_LOG, currentProgress + 1, maxProgress));
                if (DEV_MODE) {
                    Common.QA_assert(false, Log);
                }
            } else {
                currentProgress++;
            }
        }

        Log.t(String.format("PROGRESS: '%s' step %d/%d", msg, currentProgress, maxProgress));

        // A null message means the workload is done; ending at step 2 of 3 logs a warning, but the
        // display is still updated below.
        if (msg == null && currentProgress != maxProgress) {
            Log.w(String.format("Workload '%s' did not complete with 100%%: %d != %d", workloadName_LOG, currentProgress, maxProgress));
            if (DEV_MODE) {
                Common.QA_assert(false, Log);
            }
        }

        workload.updateProgressIndicator(progressIndicatorLayout, msg, currentProgress);
    }
}
