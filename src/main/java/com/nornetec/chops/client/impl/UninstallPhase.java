/*
 * Deletes the installed files of one or more DLCs from the "dlc" folder under a target directory
 * and reports each step to an UninstallCallback. synchronousInitialization must be called before
 * run, or run fails with FAILED. run first counts every file and directory to plan the progress
 * total, then deletes the DLCs' contents and manifests in order. It releases the DLC locks and
 * then sends one final state: the state recorded first by setError or by interruption
 * (PREMATURE_EXIT), else FAILED if any delete failed, else COMPLETED.
 */
package com.nornetec.chops.client.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.nornetec.chops.client.UninstallCallback;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.values.ChopsDlcKey;

import java.io.File;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UninstallPhase implements Runnable {

    private final static Logger logger = LoggerFactory.getLogger(UninstallPhase.class);
    /**
     * Static and shared by all instances; volatile so a value set on one thread is seen by others.
     */
    private static volatile long START_TIME = System.currentTimeMillis();

    public static void setStartTime(long value) {
        START_TIME = value;
    }

    public static long getStartTime() {
        return START_TIME;
    }

    private final DiscoveryResult discoveryResult;
    private Collection<ChopsDlcKey> dlcsToUninstall;
    private UninstallCallback callback;
    private final ChopsDlcManifest<DisembodiedChunk> mainDlcToUninstall;
    private File dlcContentDirectory;
    /**
     * Set by recursiveDelete when a File.delete call returns false; decides FAILED versus
     * COMPLETED when no final state was recorded.
     */
    private boolean failed;
    private volatile Throwable finalException;
    /**
     * The first non-null value wins: setError and prematureExit only assign it while it is null.
     */
    private volatile UninstallCallback.UninstallState finalState;
    private boolean initialized;

    public UninstallPhase(DiscoveryResult discoveryResult, Collection<ChopsDlcKey> dlcsToUninstall, UninstallCallback callback, File targetDirectory) {
        this.discoveryResult = discoveryResult;
        this.callback = callback;
        this.dlcsToUninstall = dlcsToUninstall;
        // The collection must not be empty, or iterator().next() throws NoSuchElementException.
        // The first key's manifest is the subject of every callback, even while other DLCs are
        // being removed.
        this.mainDlcToUninstall = discoveryResult.getManifest(dlcsToUninstall.iterator().next());
        this.dlcContentDirectory = new File(targetDirectory, "dlc");
    }

    /**
     * Always returns true; only after this call may run do any work.
     */
    public boolean synchronousInitialization() {
        logger.info("uninstalling {}", mainDlcToUninstall.getDlcName());
        callback.onStateChange(mainDlcToUninstall, UninstallCallback.UninstallState.ANALYZING_INSTALLATION);
        this.initialized = true;
        return true;
    }

    @Override
    public void run() {
        try {
            actualRun();
        } catch (Throwable t) {
            logger.error("Update failed", t);
            setError(UninstallCallback.UninstallState.FAILED, t);
        } finally {
            // In finally so the locks are released even when the run throws, and before the final
            // callback is sent.
            LockingUtil.globalChopsUnlock(LockingUtil.getLocksForDlcKeys(dlcsToUninstall));
        }

        try {
            // Still null only if neither setError nor prematureExit ran, so the failed flag picks
            // between FAILED and COMPLETED.
            if(finalState == null) {
                finalState = failed ? UninstallCallback.UninstallState.FAILED : UninstallCallback.UninstallState.COMPLETED;
            }
            // Guarded so a throwing callback is logged instead of escaping the worker thread.
            callback.onStateChange(mainDlcToUninstall, finalState);
        } catch(Throwable t) {
            logger.error("Final callbacks failed", t);
        }
    }

    /**
     * Synchronized with prematureExit; the first recorded state and the first cause are kept, and
     * later calls do not overwrite them.
     */
    public synchronized void setError(UninstallCallback.UninstallState finalState, Throwable cause) {
        Preconditions.checkArgument(finalState != UninstallCallback.UninstallState.COMPLETED);
        Preconditions.checkArgument(cause != null);
        Preconditions.checkArgument(finalState != null);
        // Throws IllegalStateException once the final state is already COMPLETED.
        Preconditions.checkState(this.finalState != UninstallCallback.UninstallState.COMPLETED);
        if(this.finalState == null) {
            this.finalState = finalState;
        }
        if(this.finalException == null) {
            this.finalException = cause;
        }
    }

    private void actualRun() {
        if(!initialized) {
            logger.warn("not allowed to call run without a successful synchronizedInitialization");
            throw new IllegalStateException("not allowed to call run without a successful synchronizedInitialization");
        }

        ImmutableList<ChopsDlcManifest<DisembodiedChunk>> dlcsToUninstall = discoveryResult.getManifestsForKeysAsList(this.dlcsToUninstall);
        // counting is first stage and it is done on every file and directory, each one taking a single unit

        // first count all needed steps
        int totalFiles = 0;
        for(ChopsDlcManifest<DisembodiedChunk> dlc : dlcsToUninstall) {
            File dlcDir = new File(dlcContentDirectory, dlc.getDlcName());
            File manifestFile = new File(dlcContentDirectory, dlc.getDlcName() + ".manifest");
            // Counts the directory itself plus everything under it. Example: a DLC folder with two
            // files gives 3, and an existing manifest adds 1, so 4 is added to totalFiles.
            int dlcFiles = countFiles(dlcDir);
            // countFiles returns partial counts when interrupted, so the flag is checked again
            // here before the total is used.
            if(isShutdown()) {
                prematureExit();
                return;
            }
            totalFiles += (manifestFile.exists() ? 1 : 0) + dlcFiles;
        }

        // Directory contents go first, then the .json, and the manifest last; progress runs on
        // across all DLCs towards totalFiles.
        int done = 0;
        for(ChopsDlcManifest<DisembodiedChunk> dlc : dlcsToUninstall) {
            File dlcDir = new File(dlcContentDirectory, dlc.getDlcName());
            File manifestFile = new File(dlcContentDirectory, dlc.getDlcName() + ".manifest");

            // deleting folder is in sub-calls
            done = recursiveDelete(dlcDir, done, totalFiles);
            // The .json sits in the target directory beside the "dlc" folder; it is not counted in
            // totalFiles, sends no progress, and a failed delete of it is not reported.
            File jsonFile = new File(dlcContentDirectory.getParentFile(), dlc.getDlcName() + ".json");
            if(jsonFile.exists()) {
                jsonFile.delete();
            }
            if(isShutdown()) {
                prematureExit();
                return;
            }

            if(manifestFile.exists()) {
                done = recursiveDelete(manifestFile, done, totalFiles);
            }
            // Stops after the first DLC in which a delete failed; run then reports FAILED.
            if(failed) {
                return;
            }
        }
    }

    private boolean isShutdown() {
        return Thread.currentThread().isInterrupted();
    }

    private void prematureExit() {
        synchronized(this) {
            if(finalState == null) {
                finalState = UninstallCallback.UninstallState.PREMATURE_EXIT;
            }
        }
    }

    /**
     * Example: a directory holding one file and one empty subdirectory returns 1 + 1 + 1 = 3. A
     * missing path counts 0.
     */
    private int countFiles(File f) {
        if(isShutdown()) {
            return 0;
        }
        if(!f.exists()) {
            return 0;
        }
        int i = 1;
        if(f.isDirectory()) {
            File[] files = f.listFiles();
            if(files != null) {
                for(File dirFile : files) {
                    i += countFiles(dirFile);
                }
            }
        }
        return i;
    }

    /**
     * Deletes children before their directory, because File.delete cannot remove a non-empty
     * directory. Each progress or error callback carries the count before this entry, and the
     * return value adds one. Entries missing at delete time are not counted, so done may end below
     * the planned total.
     */
    private int recursiveDelete(File f, int doneOperations, int plannedOperations) {
        if(isShutdown()) {
            // On interruption nothing is deleted and 0 is returned.
            return 0;
        }
        if(!f.exists()) {
            // skip counting
            return doneOperations;
        }

        if(f.isDirectory()) {
            File[] files = f.listFiles();
            if(files != null) {
                for(File file : files) {
                    doneOperations = recursiveDelete(file, doneOperations, plannedOperations);
                }
            }
        }

        if(f.delete()) {
            callback.onProgress(mainDlcToUninstall, f.getPath(), doneOperations, plannedOperations);
        } else {
            failed = true;
            callback.onError(mainDlcToUninstall, f.getPath(), doneOperations, plannedOperations, UninstallCallback.UninstallError.COULD_NOT_DELETE);
        }

        return doneOperations + 1;
    }
}
