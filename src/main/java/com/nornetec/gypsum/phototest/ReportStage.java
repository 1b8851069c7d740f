/*
 * Last stage of the chain: it marks progress complete, hands the collected results to the workload
 * and returns null, so no failure is reported.
 */
package com.nornetec.gypsum.phototest;

import com.nornetec.gypsum.phototest.helpers.Logger;
import com.nornetec.gypsum.phototest.helpers.Results;

public class ReportStage extends StageBase {
    private final static Logger Log = new Logger(ReportStage.class);

    ReportStage(Config config, Results res, PhotoWorkload photoWorkload, StageBase next) {
        super(res, photoWorkload, next);
    }

    @Override
    protected int getProgressStepsMine_UI() {
        // Adds no steps to the progress total.
        return 0;
    }

    @Override
    protected void cleanup() {

    }

    @Override
    protected String run2() {
        workload.progressUI.update(null, true);
        workload.workloadFinished(res.get());
        Log.t("*** Workload FINISHED");

        return null;
    }
}
