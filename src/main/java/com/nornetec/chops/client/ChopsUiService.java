package com.nornetec.chops.client;

import com.google.common.collect.ImmutableMap;

public interface ChopsUiService {

  interface ChopsClientServiceListener {

    void onStateTransition(ChopsServiceState oldState, ChopsServiceState newState);

  }

  /**
   * Fields are final, so a changed state needs a new instance.
   */
  public static class ChopsServiceState {

    public final ClientFsmState clientFsmState;
    public final ImmutableMap<String, ChopsUiService.ClientBenchmarkTestFsmState> clientDlcFsmState;

    public ChopsServiceState(ClientFsmState clientFsmState, ImmutableMap<String, ChopsUiService.ClientBenchmarkTestFsmState> clientDlcFsmState) {
      this.clientFsmState = clientFsmState;
      this.clientDlcFsmState = clientDlcFsmState;
    }

  }

  public static enum ClientFsmState {
    /**
     * Application has just started and service is not yet initialized.
     */
    APPLICATION_STARTED,
    /**
     * Service has been initialized but no discovery is in progress.
     */
    SERVICE_INITIALIZED,
    /**
     * Analyzing install options offline.
     */
    ANALYZE_INSTALL_OPTIONS_OFFLINE,
    /**
     * Analyzing install options online.
     */
    ANALYZE_INSTALL_OPTIONS_ONLINE,
    /**
     * Analyzing install options without a progress estimate.
     */
    ANALYZE_INSTALL_OPTIONS_INDETERMINATE_PROGRESS,
    /**
     * Discovery is complete and installation options are available.
     */
    INSTALL_OPTIONS_AVAILABLE;

  }

  /**
   * Per-benchmark states. Upgrade and install each have their own resume, retry and progress
   * states, while uninstall has only start and indeterminate progress.
   */
  public static enum ClientBenchmarkTestFsmState {

    INITIAL_STATE,
    START_UPGRADE,
    KILLED_RESUME_UPGRADE,
    UPGRADE_INDETERMINATE_PROGRESS,
    UPGRADE_DOWNLOAD_PROGRESS,
    UPGRADE_FILES_PROGRESS,
    START_INSTALL,
    KILLED_RESUME_INSTALL,
    INSTALL_INDETERMINATE_PROGRESS,
    INSTALL_DOWNLOAD_PROGRESS,
    INSTALL_FILES_PROGRESS,
    START_UNINSTALL,
    UNINSTALL_INDETERMINATE_PROGRESS,
    OPERATION_COMPLETE,
    ERROR_BENCHMARK_INTACT,
    ERROR_BENCHMARK_BROKEN,
    START_RETRY_INSTALL,
    START_RETRY_UPGRADE;

  }

  public static class ProgressInfo {

    /**
     * Not clamped or checked; whatever int the caller passes is stored.
     */
    public final int percentage;

    public ProgressInfo(int percentage) {
      this.percentage = percentage;
    }

  }

  /**
   * Takes a whole ChopsServiceState: client state and per-benchmark states together.
   */
  void requestStateTransition(ChopsServiceState desiredState);

  /**
   * Registers the listener and also hands back a ChopsServiceState.
   */
  ChopsServiceState addListener(ChopsClientServiceListener listener);

  void removeListener(ChopsClientServiceListener listener);

  /**
   * Progress info keyed by name.
   */
  ImmutableMap<String, ProgressInfo> getProgress();

}
