/*
 * Adapts the client side-loading phase to the engine. The chain's keys go in as a list, the engine
 * discovery result is unwrapped to the client one, and states and progress come back out through
 * an UpdateCallbackBridge that tags each report with the whole chain.
 */
package com.nornetec.chops.engine.impl;

import com.google.common.collect.ImmutableSet;
import com.nornetec.chops.engine.UpdateCallback;
import com.nornetec.chops.enginemodel.DiscoveryResult;
import com.nornetec.chops.service.impl.FileSystemUpdateStateService;
import com.nornetec.chops.values.ChopsDlcKey;

/**
 * The engine's install of a DLC chain from side-load packages: the client side-loading phase.
 */
class SideLoadingUpdatePhase implements Runnable {

    private final com.nornetec.chops.client.impl.SideLoadingUpdatePhase phase;

    SideLoadingUpdatePhase(FileSystemUpdateStateService stateService, UpdateCallback callback,
                           ImmutableSet<ChopsDlcKey> dlcs, DiscoveryResult discoveryResult) {
        // asList on an ImmutableSet keeps its iteration order, so the client phase sees the chain
        // in the order the caller built it.
        phase = new com.nornetec.chops.client.impl.SideLoadingUpdatePhase(stateService, new UpdateCallbackBridge(callback, dlcs),
                                                                         dlcs.asList(), discoveryResult.getClientResult());
    }

    @Override
    public void run() {
        phase.run();
    }
}
