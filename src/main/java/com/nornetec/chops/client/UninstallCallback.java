package com.nornetec.chops.client;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;

import java.io.IOException;

/**
 * Events are per benchmark manifest; onProgress and onError identify a file by name and its number
 * out of totalFiles.
 */
public interface UninstallCallback {

  /**
   * Only FAILED, PREMATURE_EXIT and COMPLETED are terminal; unlike UpdateState there is no
   * cancelled state.
   */
  public static enum UninstallState {

    WAITING_TO_START_UNINSTALL(false),
    UNINSTALL_ABOUT_TO_START(false),
    ANALYZING_INSTALLATION(false),

    // Terminal FSM states
    FAILED(true),
    PREMATURE_EXIT(true),
    COMPLETED(true);

    private final boolean finalState;

    private UninstallState(boolean finalState) {
      this.finalState = finalState;
    }

    public final boolean isTerminalState() {
      return finalState;
    }

  }

  public static enum UninstallError {

    COULD_NOT_DELETE;

  }

  /**
   * 
   * @param dlc
   *          Related benchmark
   * @param state
   *          New state
   */
  void onStateChange(ChopsDlcManifest<DisembodiedChunk> dlc, UninstallState state);

  /**
   * 
   * @param dlc
   *          Related benchmark
   * @param filename
   *          Name of the filename uninstall progress is reported about
   * @param fileNumber
   *          Current file
   * @param totalFiles
   *          Total files to be uninstalled for this benchmark
   */
  void onProgress(ChopsDlcManifest<DisembodiedChunk> dlc, String filename, int fileNumber, int totalFiles);

  /**
   * Uninstall proceeds and tells us that a deletion of a file has failed.
   * 
   * @param totalFiles
   *          Total files to be uninstalled for this benchmark
   */
  void onError(ChopsDlcManifest<DisembodiedChunk> dlc, String filename, int fileNumber, int totalFiles, UninstallError error);

  /**
   * 
   * @param dlc
   *          Related benchmark
   */
  void onUninstallFailed(ChopsDlcManifest<DisembodiedChunk> dlc, IOException ioex);

}
