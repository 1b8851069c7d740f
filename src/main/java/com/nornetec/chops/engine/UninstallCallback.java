/*
 * Defines the callback an uninstall reports through: state changes and progress, each tagged with
 * the whole chain's DLC keys instead of a single manifest. The state enum marks which states end
 * an uninstall.
 */
package com.nornetec.chops.engine;

import com.google.common.collect.ImmutableCollection;
import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.values.ChopsDlcKey;

/**
 * Reports an uninstall of a DLC chain, by the chain's keys.
 */
public interface UninstallCallback {

    /**
     * UninstallPhase converts client states with valueOf on the name, so each client state name
     * must exist here or valueOf throws IllegalArgumentException.
     */
    enum UninstallState {
        WAITING_TO_START_UNINSTALL(false),
        UNINSTALL_ABOUT_TO_START(false),
        ANALYZING_INSTALLATION(false),
        FAILED(true),
        PREMATURE_EXIT(true),
        COMPLETED(true);

        /**
         * True only for FAILED, PREMATURE_EXIT and COMPLETED.
         */
        private final boolean terminalState;

        UninstallState(boolean terminalState) {
            this.terminalState = terminalState;
        }

        public boolean isTerminalState() {
            return terminalState;
        }
    }

    void onStateChange(ImmutableCollection<ChopsDlcKey> dlcs, UninstallState state);

    void onProgress(ImmutableCollection<ChopsDlcKey> dlcs, Progress progress);
}
