/*
 * Wraps the client discovery phase so that its reports reach an engine DiscoveryCallback. The
 * constructor builds the client phase with an anonymous client callback that converts each report.
 * States are converted by enum name, failures are passed on as they are, and the analysis result
 * is wrapped in the engine's DiscoveryResult. The installed-DLC report is dropped. run delegates
 * to the client phase on the caller's thread.
 */
package com.nornetec.chops.engine.impl;

import com.google.common.collect.ImmutableMap;
import com.nornetec.chops.client.impl.DiscoveryResult;
import com.nornetec.chops.engine.DiscoveryCallback;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.service.ManifestFetcherService;
import com.nornetec.chops.service.UpdateStateService;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsProductManifestKey;

/**
 * The engine's discovery: runs the client discovery phase and reports to an engine callback.
 */
class DiscoveryPhase implements Runnable {

    /**
     * Built once in the constructor with the converting callback attached, and reused by every
     * call to run.
     */
    private final com.nornetec.chops.client.impl.DiscoveryPhase phase;

    DiscoveryPhase(ChopsEnvironment environment, ChopsProductManifestKey product, final DiscoveryCallback callback,
                   UpdateStateService updateStateService, ManifestFetcherService manifestFetcherService) {
        phase = new com.nornetec.chops.client.impl.DiscoveryPhase(environment, product, new com.nornetec.chops.client.DiscoveryCallbackAdapter() {
            // Installed DLCs are not passed on to the engine callback.
            @Override
            public void onInstalledDlcs(ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> installedDlcs) {
            }

            @Override
            public void onStateChange(DiscoveryState state) {
                // The conversion goes by name, so both enums need the same constant names, or
                // valueOf throws IllegalArgumentException.
                callback.onStateChange(DiscoveryCallback.DiscoveryState.valueOf(state.name()));
            }

            @Override
            public void onFailed() {
                callback.onFailed();
            }

            @Override
            public void onUpdateAnalysisCompleted(DiscoveryResult discoveryResult) {
                // The client result is wrapped by reference, not copied, so the engine result
                // reads through to the same object.
                callback.onUpdateAnalysisCompleted(new com.nornetec.chops.enginemodel.DiscoveryResult(discoveryResult));
            }
        }, updateStateService, manifestFetcherService);
    }

    @Override
    public void run() {
        phase.run();
    }
}
