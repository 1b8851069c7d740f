/*
 * Forwards a client update phase's reports to an engine UpdateCallback, replacing the reporting
 * manifest with the chain's key set. States are mapped by enum name and progress values are
 * repackaged as a SimpleProgress. The bridge also remembers whether any terminal state has been
 * forwarded, so its owner can tell whether the client already reported an end.
 */
package com.nornetec.chops.engine.impl;

import com.google.common.collect.ImmutableSet;
import com.nornetec.chops.client.UpdateCallbackAdapter;
import com.nornetec.chops.engine.UpdateCallback;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.progress.SimpleProgress;
import com.nornetec.chops.values.ChopsDlcKey;

/**
 * Hands what a client update phase reports about a chain's main DLC on to an engine callback, by
 * the chain's keys.
 */
class UpdateCallbackBridge extends UpdateCallbackAdapter {

    private final UpdateCallback callback;
    private final ImmutableSet<ChopsDlcKey> dlcs;
    /**
     * Volatile because it may be written on one thread and read on another. It is only ever OR-ed,
     * so once true it stays true.
     */
    private volatile boolean terminalReported;

    UpdateCallbackBridge(UpdateCallback callback, ImmutableSet<ChopsDlcKey> dlcs) {
        this.callback = callback;
        this.dlcs = dlcs;
    }

    @Override
    public void onStateChange(ChopsDlcManifest<DisembodiedChunk> dlc, UpdateState state) {
        // The flag is recorded before forwarding and uses the client enum's own flag, so it is set
        // even if the engine callback then throws.
        terminalReported |= state.isTerminalState();
        callback.onStateChange(dlcs, UpdateCallback.UpdateState.valueOf(state.name()));
    }

    @Override
    public void onUpdateProgress(ChopsDlcManifest<DisembodiedChunk> dlc, int percentCompleted, double secondsRemaining,
                                 double bytesPerSecond) {
        callback.onUpdateProgress(dlcs, new SimpleProgress(percentCompleted, secondsRemaining, bytesPerSecond));
    }

    boolean isTerminalReported() {
        return terminalReported;
    }
}
