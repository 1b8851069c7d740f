/*
 * Defines the callback an update reports through: state changes and progress, each tagged with the
 * chain's DLC keys. The engine's state names mirror the client's, because the engine converts
 * between the two by name.
 */
package com.nornetec.chops.engine;

import com.google.common.collect.ImmutableCollection;
import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.values.ChopsDlcKey;

/**
 * Reports an update of a DLC chain, by the chain's keys.
 */
public interface UpdateCallback {

    /**
     * UpdateCallbackBridge and UpdatePhase map client states with valueOf on the name, so a client
     * state without a constant of the same name here makes valueOf throw IllegalArgumentException.
     */
    enum UpdateState {
        WAITING_TO_START_UPDATE(false),
        UPDATE_ABOUT_TO_START(false),
        ANALYZING_INSTALLATION(false),
        DOWNLOADING_AND_UPDATING(false),
        ANALYZING_UPDATE_JOBS(false),
        UPDATING(false),
        REMOVING_OLD_FILES(false),
        UPDATE_NOT_POSSIBLE(true),
        COMPLETED(true),
        CANCELLED(true);

        /**
         * True only for UPDATE_NOT_POSSIBLE, COMPLETED and CANCELLED.
         */
        private final boolean terminalState;

        UpdateState(boolean terminalState) {
            this.terminalState = terminalState;
        }

        public boolean isTerminalState() {
            return terminalState;
        }
    }

    void onStateChange(ImmutableCollection<ChopsDlcKey> dlcs, UpdateState state);

    void onUpdateProgress(ImmutableCollection<ChopsDlcKey> dlcs, Progress progress);
}
