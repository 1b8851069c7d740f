/*
 * Snapshots the overall state and the per-DLC install states before and after one change, copying
 * every map so later edits to the caller's maps don't show here. The query methods compare the
 * before and after states through isWorking to tell when chops as a whole, or a single DLC, starts
 * or stops working. A key missing from a state map reads as NOT_DISCOVERED, one missing from the
 * error map as "", and one missing from the progress map as SimpleProgress.ZERO.
 */
package com.nornetec.chops.clientmodel;

import com.google.common.collect.ImmutableMap;
import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.progress.SimpleProgress;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;

import java.util.List;
import java.util.Map;

/**
 * One change of the client's state: the states before and after, with the errors and progress
 * after it.
 */
public class ChopsTransition {

    private final OverallState previousOverallState;
    private final OverallState overallState;
    private final Progress progress;
    private final ImmutableMap<ChopsDlcToProductBindingKey, InstallState> previousStates;
    private final ImmutableMap<ChopsDlcToProductBindingKey, InstallState> states;
    private final ImmutableMap<ChopsDlcToProductBindingKey, String> errors;
    private final ImmutableMap<ChopsDlcToProductBindingKey, Progress> progresses;

    public ChopsTransition(OverallState previousOverallState, OverallState overallState, Progress progress,
                           Map<ChopsDlcToProductBindingKey, InstallState> previousStates,
                           Map<ChopsDlcToProductBindingKey, InstallState> states,
                           Map<ChopsDlcToProductBindingKey, String> errors,
                           Map<ChopsDlcToProductBindingKey, Progress> progresses) {
        this.previousOverallState = previousOverallState;
        this.overallState = overallState;
        this.progress = progress;
        // ImmutableMap.copyOf throws NullPointerException on a null map, key or value, so every
        // map passed in must hold no nulls. Empty maps are accepted.
        this.previousStates = ImmutableMap.copyOf(previousStates);
        this.states = ImmutableMap.copyOf(states);
        this.errors = ImmutableMap.copyOf(errors);
        this.progresses = ImmutableMap.copyOf(progresses);
    }

    public OverallState getOverallState() {
        return overallState;
    }

    public Progress getProgress() {
        return progress;
    }

    /** Chops starts working. */
    public boolean isStopIdle() {
        // DISCOVERING counts as working, so UNKNOWN or IDLE to DISCOVERING gives true. DISCOVERING
        // to WORKING gives false, because both states are working.
        return !previousOverallState.isWorking() && overallState.isWorking();
    }

    /** Chops stops working. */
    public boolean isStartIdle() {
        // WORKING to IDLE gives true, and so does DISCOVERING to UNKNOWN, since UNKNOWN is not
        // working. WORKING to DISCOVERING gives false.
        return previousOverallState.isWorking() && !overallState.isWorking();
    }

    /** The DLC's error, "" for none. */
    public String getDlcError(ChopsDlcToProductBindingKey key) {
        String error = errors.get(key);
        return error == null ? "" : error;
    }

    public InstallState getDlcInstallState(ChopsDlcToProductBindingKey key) {
        return state(states, key);
    }

    public Progress getDlcProgress(ChopsDlcToProductBindingKey key) {
        Progress dlcProgress = progresses.get(key);
        return dlcProgress == null ? SimpleProgress.ZERO : dlcProgress;
    }

    public Map<ChopsDlcToProductBindingKey, InstallState> getDlcInstallStateMap() {
        return states;
    }

    /**
     * Returns true at the first key that stopped working. An empty list gives false.
     */
    public boolean isStopWorkingOnDlcs(List<ChopsDlcToProductBindingKey> keys) {
        for (ChopsDlcToProductBindingKey key : keys) {
            if (isStopWorkOnDlc(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at the states after the change. An empty list gives false.
     */
    public boolean isWorkingOnDlcs(List<ChopsDlcToProductBindingKey> keys) {
        for (ChopsDlcToProductBindingKey key : keys) {
            if (getDlcInstallState(key).isWorking()) {
                return true;
            }
        }
        return false;
    }

    public boolean isStopWorkOnDlc(ChopsDlcToProductBindingKey key) {
        // Both sides are read through state(), so a key absent from either map reads as
        // NOT_DISCOVERED rather than null.
        return state(previousStates, key).isWorking() && !getDlcInstallState(key).isWorking();
    }

    public boolean isStartWorkingOnDlc(ChopsDlcToProductBindingKey key) {
        return !state(previousStates, key).isWorking() && getDlcInstallState(key).isWorking();
    }

    /**
     * Maps a missing key to NOT_DISCOVERED, so callers can call isWorking on the result without a
     * null check.
     */
    private static InstallState state(Map<ChopsDlcToProductBindingKey, InstallState> map, ChopsDlcToProductBindingKey key) {
        InstallState state = map.get(key);
        return state == null ? InstallState.NOT_DISCOVERED : state;
    }

    @Override
    public String toString() {
        // The previous per-DLC states and the per-DLC progresses are left out of this text.
        return previousOverallState + " -> " + overallState + " " + progress + " " + states + " " + errors;
    }
}
