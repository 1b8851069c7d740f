/*
 * Runs a client update phase for a DLC chain and reports through an UpdateCallbackBridge. run
 * first calls the client phase's synchronousInitialization on the calling thread and runs the
 * phase only if that returns true. Otherwise it releases the locks for the chain's keys and sends
 * UPDATE_NOT_POSSIBLE, but only if the bridge has not already forwarded a terminal state. The
 * bridge is kept as a field so that this check can be made.
 */
package com.nornetec.chops.engine.impl;

import com.google.common.collect.ImmutableSet;
import com.nornetec.chops.client.impl.LockingUtil;
import com.nornetec.chops.clientmodel.ChopsClientConfig;
import com.nornetec.chops.engine.UpdateCallback;
import com.nornetec.chops.enginemodel.DiscoveryResult;
import com.nornetec.chops.service.ChopsServiceConfig;
import com.nornetec.chops.service.ChunkHashService;
import com.nornetec.chops.service.ManifestFetcherService;
import com.nornetec.chops.service.UpdateStateService;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.values.ChopsDlcKey;

/**
 * The engine's update of a DLC chain from the repository: the client update phase, initialized
 * on the engine's thread.
 */
class UpdatePhase implements Runnable {

    private final com.nornetec.chops.client.impl.UpdatePhase phase;
    /**
     * Kept so run can ask whether the client phase already reported a terminal state.
     */
    private final UpdateCallbackBridge bridge;
    /**
     * Called directly only on the failed-initialization path; all other reports go through the
     * bridge.
     */
    private final UpdateCallback callback;
    private final ImmutableSet<ChopsDlcKey> dlcs;

    UpdatePhase(ChopsEnvironment environment, ChopsServiceConfig config, UpdateStateService stateService,
                ManifestFetcherService manifestFetcherService, ChunkHashService chunkHashService,
                UpdateCallback callback, ImmutableSet<ChopsDlcKey> dlcs, DiscoveryResult discoveryResult,
                ChopsClientConfig clientConfig, boolean overrideExisting) {
        this.callback = callback;
        this.dlcs = dlcs;
        bridge = new UpdateCallbackBridge(callback, dlcs);
        // overrideExisting is passed straight through to the client phase, and dlcs.asList keeps
        // the set's order.
        phase = new com.nornetec.chops.client.impl.UpdatePhase(environment, config, stateService, manifestFetcherService,
                                                              chunkHashService, bridge, dlcs.asList(),
                                                              discoveryResult.getClientResult(), overrideExisting);
    }

    @Override
    public void run() {
        if (phase.synchronousInitialization()) {
            phase.run();
            return;
        }
        // The client phase releases its locks only when it runs.
        LockingUtil.globalChopsUnlock(LockingUtil.getLocksForDlcKeys(dlcs));
        // Initialization may already have sent an end state through the bridge, and this check
        // keeps the callback from receiving a second one.
        if (!bridge.isTerminalReported()) {
            callback.onStateChange(dlcs, UpdateCallback.UpdateState.UPDATE_NOT_POSSIBLE);
        }
    }
}
