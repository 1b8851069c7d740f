package com.nornetec.booga.productstate;

import com.nornetec.chops.clientmodel.OverallState;
import com.nornetec.chops.progress.Progress;

/**
 * The DLC client's overall state and progress, shown to the pages as the product state's
 * "discovery".
 */
public class ChopsStatus {

    private final OverallState chopsOverallState;
    private final Progress progress;

    public ChopsStatus(OverallState chopsOverallState, Progress progress) {
        this.chopsOverallState = chopsOverallState;
        this.progress = progress;
    }

    public OverallState getChopsOverallState() {
        return chopsOverallState;
    }

    public Progress getProgress() {
        return progress;
    }
}
