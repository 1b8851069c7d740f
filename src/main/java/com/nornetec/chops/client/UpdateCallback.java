package com.nornetec.chops.client;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;

import java.io.File;

public interface UpdateCallback {

  public static enum DownloadProblem {
    LENGTH_MISMATCH,
    CHECKSUM_MISMATCH,
    DOWNLOAD_FAILED,
  }

  /**
   * UPDATE_NOT_POSSIBLE, COMPLETED and CANCELLED are terminal; every earlier state returns false
   * from isTerminalState.
   */
  public static enum UpdateState {
    // Initial phase
    WAITING_TO_START_UPDATE(false),
    UPDATE_ABOUT_TO_START(false),
    ANALYZING_INSTALLATION(false),
    DOWNLOADING_AND_UPDATING(false),
    ANALYZING_UPDATE_JOBS(false),
    UPDATING(false),
    REMOVING_OLD_FILES(false),
    // Terminal FSM states
    UPDATE_NOT_POSSIBLE(true),
    COMPLETED(true),
    CANCELLED(true);

    private final boolean terminalState;

    private UpdateState(boolean terminalState) {
      this.terminalState = terminalState;
    }

    public final boolean isTerminalState() {
      return terminalState;
    }

  }

  /**
   * 
   * @param dlc
   *          Related DLC.
   * @param percentCompleted
   *          Percentage of how much we have updated.
   * @param secondsRemaining
   *          Estimation of time remaining in seconds.
   * @param bytesPerSecond
   *          Current download/update rate in bytes per second.
   */
  public abstract void onUpdateProgress(ChopsDlcManifest<DisembodiedChunk> dlc, int percentCompleted, double secondsRemaining,
      double bytesPerSecond);

  /**
   * 
   * @param dlc
   *          Related DLC.
   */
  public abstract void onUpdateFailed(ChopsDlcManifest<DisembodiedChunk> dlc, Throwable throwable);

  /**
   * 
   * @param dlc
   *          Related DLC.
   * @param state
   *          New state
   */
  public abstract void onStateChange(ChopsDlcManifest<DisembodiedChunk> dlc, UpdateState state);

  /**
   * Reports one legacy file at a time; a failed delete has its own callback and does not go
   * through onUpdateFailed.
   */
  public abstract void onLegacyFileDeleteSucceeded(ChopsDlcManifest<DisembodiedChunk> dlc, File file);

  public abstract void onLegacyFileDeleteFailed(ChopsDlcManifest<DisembodiedChunk> dlc, File file);

}
