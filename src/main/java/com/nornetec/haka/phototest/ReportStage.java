/*
 * Final stage of the chain: it marks progress as finished, hands the collected results to the
 * workload and returns null, which counts as success.
 */
package com.nornetec.haka.phototest;

import com.nornetec.haka.phototest.helpers.Logger;
import com.nornetec.haka.phototest.helpers.Results;

public class ReportStage extends StageBase {
    private static final Logger Log = new Logger(ReportStage.class);

    ReportStage(Config cfg, Results res, PhotoWorkload workload, StageBase nextStage) {
        super(res, workload, nextStage);
    }

    @Override
    protected String run2() {
        workload.progressUI.update(null, true);
        workload.workloadFinished(res.get());
        Log.t("*** Workload FINISHED");
        return null;
    }

    @Override
    protected void cleanup() {
    }

    @Override
    protected int getProgressStepsMine_UI() {
        return 0;
    }
}
