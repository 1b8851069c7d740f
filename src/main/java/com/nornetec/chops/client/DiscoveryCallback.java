/*
 * Defines the events a discovery run reports: installed DLC manifests, percent progress, errors,
 * state changes, failure, and a final DiscoveryResult. DiscoveryState marks which states end a run
 * and which one starts it.
 */
package com.nornetec.chops.client;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.nornetec.chops.client.impl.DiscoveryResult;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.values.ChopsDlcKey;

public interface DiscoveryCallback {

  public static enum DiscoveryError {
    RESOURCE_NOT_FOUND
  }

  public static enum DiscoveryState {

    NOT_STARTED(false),
    DISCOVERY_ABOUT_TO_START(false),
    DISCOVERING(false),
    INSTALLED_COMPLETED(false),
    /**
     * Only FAILED and COMPLETED set the terminal flag; INSTALLED_COMPLETED does not.
     */
    FAILED(true),
    COMPLETED(true);

    /**
     * Idle means no run under way: the start state plus both terminal states, while the middle
     * states, INSTALLED_COMPLETED included, are left out.
     */
    public static ImmutableSet<DiscoveryCallback.DiscoveryState> IDLE_STATES = ImmutableSet.of(NOT_STARTED, COMPLETED, FAILED);

    private final boolean terminalState;

    private DiscoveryState(boolean terminalState) {
      this.terminalState = terminalState;
    }

    public final boolean isTerminalState() {
      return terminalState;
    }

    public final boolean isInitialState() {
      return this == NOT_STARTED;
    }

  }

  /**
   * Receives all installed dlcs.
   */
  public abstract void onInstalledDlcs(ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> installedDlcs);

  /**
   * Progress comes as a whole percentage.
   */
  public abstract void onDiscoveryProgress(int progressPercents);

  /**
   * Discovery has encountered an error.
   */
  public abstract void onError(DiscoveryCallback.DiscoveryError reason);

  public abstract void onStateChange(DiscoveryCallback.DiscoveryState state);

  public abstract void onFailed();

  /**
   * Discovery has completed successfully and the discoveryResult received.
   */
  public abstract void onUpdateAnalysisCompleted(DiscoveryResult discoveryResult);

}
