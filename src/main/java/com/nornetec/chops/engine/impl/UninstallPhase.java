/*
 * Adapts the client uninstall phase to the engine's UninstallCallback. The client's per-manifest
 * reports become reports on the whole chain: states are mapped by enum name, and per-file counts
 * become a percentage. run initializes the client phase and then runs it, both on the calling
 * thread.
 */
package com.nornetec.chops.engine.impl;

import com.google.common.collect.ImmutableSet;
import com.nornetec.chops.client.UninstallCallbackAdapter;
import com.nornetec.chops.engine.UninstallCallback;
import com.nornetec.chops.enginemodel.DiscoveryResult;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.progress.SimpleProgress;
import com.nornetec.chops.values.ChopsDlcKey;

import java.io.File;

/**
 * The engine's uninstall of a DLC chain: the client uninstall phase, reporting by the chain's keys.
 */
class UninstallPhase implements Runnable {

    private final com.nornetec.chops.client.impl.UninstallPhase phase;

    UninstallPhase(DiscoveryResult discoveryResult, final ImmutableSet<ChopsDlcKey> dlcs, final UninstallCallback callback,
                   File installRoot) {
        phase = new com.nornetec.chops.client.impl.UninstallPhase(discoveryResult.getClientResult(), dlcs, new UninstallCallbackAdapter() {
            @Override
            public void onStateChange(ChopsDlcManifest<DisembodiedChunk> dlc, UninstallState state) {
                // The reporting manifest is dropped and the full key set is sent instead.
                callback.onStateChange(dlcs, UninstallCallback.UninstallState.valueOf(state.name()));
            }

            @Override
            public void onProgress(ChopsDlcManifest<DisembodiedChunk> dlc, String filename, int fileNumber, int totalFiles) {
                // fileNumber is zero-based, so adding one counts the file in hand: fileNumber 1 of
                // 4 gives 100*2/4 = 50. Multiplying before dividing keeps integer precision, and
                // zero files report 100 instead of dividing by zero. Time and speed are sent as 0.
                callback.onProgress(dlcs, new SimpleProgress(totalFiles == 0 ? 100 : 100 * (fileNumber + 1) / totalFiles, 0, 0));
            }
        }, installRoot);
    }

    @Override
    public void run() {
        // Always succeeds; it reports ANALYZING_INSTALLATION and lets the phase run.
        phase.synchronousInitialization();
        phase.run();
    }
}
