package com.nornetec.chops.engine;

import com.nornetec.chops.enginemodel.DiscoveryResult;

public interface DiscoveryCallback {

    enum DiscoveryState {
        NOT_STARTED,
        DISCOVERY_ABOUT_TO_START,
        DISCOVERING,
        INSTALLED_COMPLETED,
        FAILED,
        COMPLETED
    }

    void onStateChange(DiscoveryState state);

    /** Called after the result when discovery met an error (e.g. the repository unreachable). */
    void onFailed();

    void onUpdateAnalysisCompleted(DiscoveryResult discoveryResult);
}
