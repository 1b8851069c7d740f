/*
 * Plans and runs an update of one or more dlcs whose first key is the main one. The constructor
 * takes manifests from a discovery result; synchronousInitialization, when called before run,
 * replaces them with freshly fetched manifests. run builds the chunk set the manifests need,
 * subtracts chunks already on disk (earlier downloads from the saved update state plus installed
 * files), and turns each distinct chunk hash into an operation that writes it to one or more file
 * offsets. Operations that reserve the same blocks are linked as dependencies, sorted, pruned and
 * run on a ten-thread pool. Files are then renamed to their exact names and trimmed, files no
 * manifest lists are deleted, and the completed state is saved. Pool threads report failures
 * through the synchronized setError, whose first state and exception become the final outcome that
 * run passes to the callback.
 */
package com.nornetec.chops.client.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.nornetec.chops.client.UpdateCallback;
import com.nornetec.chops.model.AbstractChunk;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsFile;
import com.nornetec.chops.model.Chunk;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.model.FileSystemChunk;
import com.nornetec.chops.service.ChopsServiceConfig;
import com.nornetec.chops.service.ChunkHashService;
import com.nornetec.chops.service.ManifestFetcherService;
import com.nornetec.chops.service.UpdateStateService;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChunkHash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meant to be run once: it keeps its plan, progress models and outcome in instance fields.
 */
public class UpdatePhase implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(UpdatePhase.class);

    /**
     * System.nanoTime value of the last progress callback, used by reportSpeed to send at most one
     * report per second.
     */
    private volatile long lastSpeedReportNanos = 0;

    /**
     * First failure recorded by setError; run hands it to onUpdateFailed. Volatile because pool
     * threads write it and the run thread reads it.
     */
    private volatile Throwable finalException;

    /**
     * Null while no outcome is known; set to the first error state by setError, or to COMPLETED by
     * run when no error was recorded.
     */
    private volatile UpdateCallback.UpdateState finalState;

    private final UpdateStateService updateStateService;
    private final ManifestFetcherService manifestFetcherService;
    private final ChunkHashService chunkHashService;

    private final UpdateCallback callback;
    /**
     * Created in actualRun, so null before it; the remote operations and reportSpeed both use
     * these two models.
     */
    private UpdateProgressModel downloadUpdateModel;
    private UpdateProgressModel installUpdateModel;

    private final ImmutableList<ChopsDlcKey> dlcs;

    /**
     * Index 0 is the main dlc manifest, which every callback receives;
     * downloadCompleteDlcManifests replaces the whole list.
     */
    private ImmutableList<ChopsDlcManifest<DisembodiedChunk>> dlcManifests;
    /**
     * Null until actualRun starts, so getStatistics returns null before then.
     */
    private UpdatePhaseStatistics statistics;

    /**
     * Root of all dlc folders, "<update root>/dlc"; each dlc's files live in a subfolder named
     * after the dlc.
     */
    private final File dlcDirectory;
    /**
     * When true, downloaded chunks are re-hashed and installed chunks come from the state
     * service's scan; when false, installed chunks are taken from the installed manifest without
     * reading the files.
     */
    private final boolean recheckIntegrity;

    private final ChopsServiceConfig config;
    private final ChopsEnvironment environment;


    public UpdatePhase(ChopsEnvironment environment, ChopsServiceConfig config, UpdateStateService stateService, ManifestFetcherService manifestFetcherService,
                       ChunkHashService chunkHashService, UpdateCallback callback,
                       ImmutableList<ChopsDlcKey> dlcs, DiscoveryResult discoveryResult, boolean recheckIntegrity) {
        // Only dlcs, callback and discoveryResult are checked; the services, config and
        // environment are stored as given.
        Preconditions.checkNotNull(dlcs);
        Preconditions.checkNotNull(callback);
        Preconditions.checkNotNull(discoveryResult);
        this.updateStateService = stateService;
        this.manifestFetcherService = manifestFetcherService;
        this.chunkHashService = chunkHashService;
        this.callback = callback;
        this.dlcs = dlcs;
        // Seeds the manifest list so getMainDlcManifest works even when synchronousInitialization
        // is never called or fails.
        this.dlcManifests = discoveryResult.getManifestsForKeysAsList(dlcs);
        this.dlcDirectory = new File(stateService.getUpdateFileRootPath(), "dlc");
        this.config = config;
        this.environment = environment;
        this.recheckIntegrity = recheckIntegrity;
    }

    /**
     * Checks the environment and fetches the dlc manifests; returns whether the update may run.
     */
    public boolean synchronousInitialization() {
        boolean initInternal = false;
        // In the NO_NET environment nothing is fetched and no callback is made; the method just
        // returns false.
        if (environment == ChopsEnvironment.NO_NET) {
            logger.warn("environment denies network updates, refusing to run update.");
        } else {
            try {
                initInternal = synchronousInitInternal();
            } catch (InterruptedException ie) {
                logger.info("update cancelled", ie);
                // downloadCompleteDlcManifests assigns the list only after every fetch succeeds,
                // so here the main manifest is still the one from the discovery result.
                callback.onStateChange(getMainDlcManifest(), UpdateCallback.UpdateState.CANCELLED);
            } catch (Throwable e) {
                logger.warn("synchronous initialization failed, refusing to run update.", e);
                // Any other failure, including a missing manifest, is reported as
                // UPDATE_NOT_POSSIBLE followed by onUpdateFailed with the cause.
                callback.onStateChange(getMainDlcManifest(), UpdateCallback.UpdateState.UPDATE_NOT_POSSIBLE);
                callback.onUpdateFailed(getMainDlcManifest(), e);
            }
        }
        return initInternal;
    }

    /**
     * Returns true whenever no exception escapes; an interrupt that arrives during the fetch is
     * only noticed by the check after it.
     */
    private boolean synchronousInitInternal() throws InterruptedException {
        logger.trace("initializing update for {}", dlcs);
        callback.onStateChange(getMainDlcManifest(), UpdateCallback.UpdateState.ANALYZING_INSTALLATION);
        this.downloadCompleteDlcManifests();
        checkInterrupted();
        logger.trace("verified {} for install totaling {} with chained dlcs", getMainDlc(), dlcManifests.size());
        return true;
    }

    /**
     * Fetches the keys in list order, so the main dlc stays at index 0. The first missing manifest
     * throws, and dlcManifests then keeps its previous value.
     */
    private void downloadCompleteDlcManifests() {
        ImmutableList.Builder<ChopsDlcManifest<DisembodiedChunk>> manifests = ImmutableList.builder();
        for (ChopsDlcKey key : dlcs) {
            logger.info("Downloading dlc manifest {}", key);
            ChopsDlcManifest<DisembodiedChunk> foundManifest = manifestFetcherService.findManifest(key);
            if (foundManifest != null) {
                manifests.add(foundManifest);
            } else {
                throw new RuntimeException("could not find required dlc manifest " + key + "from repo");
            }
        }
        this.dlcManifests = manifests.build();
    }

    /**
     * Does actual update operation
     */
    @Override
    public void run() {
        // NamePrinter builds the key list only when toString is called, that is, only when trace
        // logging is enabled.
        logger.trace("updating to {}", new NamePrinter(dlcManifests));
        try {
            actualRun(recheckIntegrity);
        } catch (InterruptedException ie) {
            logger.trace("update interrupted");
            // setError keeps the first recorded state, so a failure already recorded by a pool
            // thread takes precedence over this CANCELLED.
            setError(UpdateCallback.UpdateState.CANCELLED, ie);
        } catch (Throwable e) {
            logger.warn("update failed", e);
            setError(UpdateCallback.UpdateState.UPDATE_NOT_POSSIBLE, e);
        } finally {
            // clear locks
            LockingUtil.globalChopsUnlock(LockingUtil.getLocksForDlcKeys(dlcs));
        }

        try {
            // No error was recorded, so the update counts as completed.
            if (finalState == null) {
                finalState = UpdateCallback.UpdateState.COMPLETED;
            }
            callback.onStateChange(getMainDlcManifest(), finalState);
            if (finalState != UpdateCallback.UpdateState.COMPLETED) {
                // Receives the first exception recorded, which may come from a pool thread rather
                // than from actualRun itself.
                callback.onUpdateFailed(getMainDlcManifest(), finalException);
            }
        } catch (Throwable e) {
            // Errors thrown by the callback are only logged, so they cannot escape the thread
            // running this phase.
            logger.error("Final callbacks failed", e);
        }
    }

    /**
     * Called concurrently from pool threads, hence synchronized. Only the first state and the
     * first exception are kept. Later calls still check their arguments, and any call after run
     * has set COMPLETED fails the checkState with IllegalStateException.
     */
    public synchronized void setError(UpdateCallback.UpdateState state, Throwable e) {
        Preconditions.checkArgument(state != UpdateCallback.UpdateState.COMPLETED);
        Preconditions.checkArgument(e != null);
        Preconditions.checkArgument(state != null);
        Preconditions.checkState(finalState != UpdateCallback.UpdateState.COMPLETED);
        if (finalState == null) {
            finalState = state;
        }
        if (finalException == null) {
            finalException = e;
        }
    }

    /**
     * The whole update runs on the calling thread except the operations themselves, which run in
     * installStreamUpdateOperations; each step depends on sets or lists built by the steps before
     * it.
     */
    private void actualRun(boolean recheckIntegrity) throws IOException, InterruptedException {

        callback.onStateChange(getMainDlcManifest(), UpdateCallback.UpdateState.ANALYZING_UPDATE_JOBS);
        statistics = new UpdatePhaseStatistics();
        // whatWeHave holds chunks already on disk, first earlier downloads and then installed
        // ones; whatWeNeed holds every chunk of every manifest.
        final Set<FileSystemChunk> whatWeHave = new HashSet<>();
        Set<DisembodiedChunk> whatWeNeed = new HashSet<>();

        logger.trace("loading update state model for {}", getMainDlcManifest().getDlcName());
        // A single state model, keyed by the main dlc, tracks the downloads for all chained dlcs.
        UpdateStateModel updateStateModel = updateStateService.getUpdateState(getMainDlcManifest().getKey());

        logger.trace("filling in previously downloaded chunks for {}", getMainDlcManifest().getDlcName());
        fillPreviouslyDownloadedData(recheckIntegrity, whatWeHave, updateStateModel);
        // Taken before installed chunks are added, so installedChunks below is the growth of the
        // set. For example, 40 downloaded chunks growing to 100 gives 60, with equal chunks
        // counted once.
        statistics.previouslyDownloadedChunks = whatWeHave.size();
        logger.trace(".......previously downloaded {} chunks", whatWeHave.size());

        logger.trace("filling in planned install chunks for {}", getMainDlcManifest().getDlcName());
        fillPlannedInstallChunks(whatWeNeed);
        statistics.installationChunks = whatWeNeed.size();
        logger.trace(".......plan is to install {} chunks", whatWeNeed.size());

        logger.trace("filling in previously installed chunks for {}", getMainDlcManifest().getDlcName());
        fillInstalledChunks(recheckIntegrity, whatWeHave);
        statistics.installedChunks = whatWeHave.size() - statistics.previouslyDownloadedChunks;

        logger.trace(".......previously downloaded or installed {} chunks, {} chunks needed to complete install ", whatWeHave.size(),
                whatWeNeed.size());

        // A live Guava view, not a copy: it stays correct only because neither set changes after
        // this point. It keeps each needed chunk that has no equal element in whatWeHave.
        Sets.SetView<DisembodiedChunk> chunksToDownload = Sets.difference(whatWeNeed, whatWeHave);
        long totalDownloadSize = 0;
        long totalInstallSize = 0;
        long actualDownloadSize = 0;
        long actualInstallSize = 0;

        logger.trace("calculating total download/install sizes for {}", getMainDlcManifest().getDlcName());
        // actual stuff
        for (DisembodiedChunk chunk : chunksToDownload) {
            actualDownloadSize += chunk.getCompressedLength();
            actualInstallSize += chunk.getLength();
        }
        // local copies
        for (FileSystemChunk chunk : whatWeHave) {
            actualInstallSize += chunk.getLength();
        }

        // total stuff
        for (ChopsDlcManifest<DisembodiedChunk> dlcManifest : dlcManifests) {
            for (ChopsFile<DisembodiedChunk> chopsFile : dlcManifest.getChopsFiles()) {
                for (DisembodiedChunk chunk : chopsFile.getChunks()) {
                    totalDownloadSize += chunk.getCompressedLength();
                    totalInstallSize += chunk.getLength();
                }
            }
        }

        statistics.downloadSizeBytes = actualDownloadSize;
        statistics.installSizeBytes = actualInstallSize;

        logger.trace(".......actual download plan {} KB, install plan {} KB", actualDownloadSize / 1024, actualInstallSize / 1024);
        logger.trace(".......total  download plan {} KB, install plan {} KB", totalDownloadSize / 1024, totalInstallSize / 1024);
        // Each model calls onSample as bytes are processed; reportSpeed throttles the resulting
        // reports to one per second.
        downloadUpdateModel = new UpdateProgressModel(totalDownloadSize) {
            @Override
            protected void onSample() {
                reportSpeed();
            }
        };
        installUpdateModel = new UpdateProgressModel(totalInstallSize) {
            @Override
            protected void onSample() {
                reportSpeed();
            }
        };

        // Pre-credits the work that is already done. For a total download of 1000 bytes with 300
        // still to fetch, the model starts at 700, which is 70%.
        downloadUpdateModel.onProcessedBytes(totalDownloadSize - actualDownloadSize);
        installUpdateModel.onProcessedBytes(totalInstallSize - actualInstallSize);

        logger.trace("creating streaming update operations for {}", getMainDlcManifest().getDlcName());
        // Builds one operation per distinct chunk hash per dlc, each with every file offset it
        // must write.
        List<UpdateOperation> streamingUpdateOperations = fillStreamingUpdateOperations(whatWeHave, chunksToDownload);
        statistics.streamingOperationsBeforePruning = streamingUpdateOperations.size();
        logger.trace(".......installation plan takes {} update operations", streamingUpdateOperations.size());

        logger.trace("creating file block reservation map for update operations in {}", getMainDlcManifest().getDlcName());
        // Each operation records itself in the per-block lists of this map; the layout of the keys
        // and blocks is decided by reserveBlocks.
        Map<String, List<UpdateOperation>[]> fileBlockUpdateOperationMap = createBlockReservationMap(streamingUpdateOperations);

        // Every operation that shares any block with another is returned; the operations that do
        // not are never linked.
        Set<UpdateOperation> updateOperationsWithDependencies = analyzeDependantReservations(fileBlockUpdateOperationMap);
        statistics.dependantUpdateOperations = updateOperationsWithDependencies.size();
        logger.trace(".......block analysis spotted {} dependant update operations", updateOperationsWithDependencies.size());

        // link the operations that share blocks to the ones they depend on
        logger.trace("processing block dependency analysis result for {}", getMainDlcManifest().getDlcName());
        processDependencies(updateOperationsWithDependencies);

        logger.trace(".......dependency marking completed", updateOperationsWithDependencies.size());

        // Last cancellation point before sorting, pruning and writing begin.
        checkInterrupted();

        logger.trace("sorting update operations for {}", getMainDlcManifest().getDlcName());
        // Sorting removes operations from streamingUpdateOperations as it marks them, so that list
        // must not be used after this call.
        List<UpdateOperation> sortedUpdateOperations = sortUpdateOperations(streamingUpdateOperations);
        statistics.sortedUpdateOperations = sortedUpdateOperations.size();

        logger.trace("pruning update operations for {}", getMainDlcManifest().getDlcName());
        // An operation is dropped only if one later in the sorted list names it as a dependency.
        // Each kept operation becomes one pool task.
        List<UpdateOperation> sortedAndPrunedUpdateOperations = pruneSortedOperations(sortedUpdateOperations);
        // Each kept operation becomes one pool task, so this count is the number of tasks
        // submitted.
        statistics.updateOperationThreads = sortedAndPrunedUpdateOperations.size();

        callback.onStateChange(getMainDlcManifest(), UpdateCallback.UpdateState.DOWNLOADING_AND_UPDATING);

        logger.trace("running update operations for {}", getMainDlcManifest().getDlcName());
        // Blocks until every pool task has finished, and throws if any task failed or was skipped.
        installStreamUpdateOperations(updateStateModel, sortedAndPrunedUpdateOperations);

        logger.trace("checking final installation for {}", getMainDlcManifest().getDlcName());
        // Renames each manifest file to its exact name and trims it; a failed rename throws and
        // ends the update as UPDATE_NOT_POSSIBLE.
        checkInstallation(recheckIntegrity);
        callback.onStateChange(getMainDlcManifest(), UpdateCallback.UpdateState.REMOVING_OLD_FILES);

        logger.trace("removing legacy files for {}", getMainDlcManifest().getDlcName());
        removeLegacyFiles();

        // The state is marked completed only after writing, checking and cleanup have all
        // returned; each manifest is then stored locally through setLocalManifest.
        updateStateModel.setState(UpdateCallback.UpdateState.COMPLETED);
        updateStateService.setUpdateState(updateStateModel);
        for (ChopsDlcManifest<DisembodiedChunk> dlcManifest : dlcManifests) {
            updateStateService.setLocalManifest(dlcManifest);
        }
        logger.trace("completed {}", getMainDlcManifest().getDlcName());
    }

    /**
     * The pairwise check costs n squared dependsOn calls; an operation may be tested against
     * itself.
     */
    private void processDependencies(Set<UpdateOperation> operations) {
        // pairwise check: record every dependency among the given operations
        for (UpdateOperation op1 : operations) {
            for (UpdateOperation op2 : operations) {
                try {
                    if (op1.dependsOn(op2)) {
                        op1.addDependency(op2);
                    }
                } catch (Exception e) {
                    // Any exception from dependsOn stops planning and fails the whole update.
                    throw new RuntimeException("unable to get canonical names for files, unable to update", e);
                }
            }
        }
    }

    /**
     * Logs the dependency tree depth first, adding three spaces of indent per level.
     */
    private void printUpdatePlan(List<UpdateOperation> planned, String indent) {
        for (UpdateOperation updateOperation : planned) {
            logger.trace("update plan: {} - {}", indent, updateOperation);
            printUpdatePlan(updateOperation.getDependencies(), indent + "   ");
        }
    }

    /**
     * Finds the blocks claimed by more than one operation. For a block list [A, B], both A and B
     * are added; for a block list holding only [C], nothing is added. Null entries are blocks that
     * no operation reserved.
     */
    private Set<UpdateOperation> analyzeDependantReservations(Map<String, List<UpdateOperation>[]> fileBlockUpdateOperationMap) {
        Set<UpdateOperation> updateOperationsWithDependencies = new HashSet<>();

        for (List<UpdateOperation>[] listBlocks : fileBlockUpdateOperationMap.values()) {
            for (List<UpdateOperation> listifiedBlock : listBlocks) {
                if (listifiedBlock != null) {
                    if (listifiedBlock.size() > 1) {
                        updateOperationsWithDependencies.addAll(listifiedBlock);
                    }
                }
            }
        }
        return updateOperationsWithDependencies;
    }

    /**
     * The operations reserve in list order, so each block list holds its operations in creation
     * order.
     */
    private Map<String, List<UpdateOperation>[]> createBlockReservationMap(List<UpdateOperation> streamingUpdateOperations) throws IOException {
        Map<String, List<UpdateOperation>[]> fileBlockUpdateOperationMap = new HashMap<>();

        for (UpdateOperation updateOperation : streamingUpdateOperations) {
            updateOperation.reserveBlocks(fileBlockUpdateOperationMap);
        }
        return fileBlockUpdateOperationMap;
    }

    /**
     * Every chunk of every manifest is needed; equal chunks collapse into one set entry.
     */
    private void fillPlannedInstallChunks(Set<DisembodiedChunk> whatWeNeed) {
        for (ChopsDlcManifest<DisembodiedChunk> dlcManifest : dlcManifests) {
            // simple thing here, _everything_ needs to be in place
            for (ChopsFile<DisembodiedChunk> chopsFile : dlcManifest.getChopsFiles()) {
                whatWeNeed.addAll(chopsFile.getChunks());
            }
        }
    }

    /**
     * Runs on whichever thread sampled a model. The score weights download at 90% and install at
     * 10%: a download at 50% and an install at 20% give 45 + 2 = 47. The time remaining comes from
     * the install sample and the speed from the download sample.
     */
    private void reportSpeed() {
        long now = System.nanoTime();
        if (now - lastSpeedReportNanos > UpdateProgressSample.NANOS_IN_SEC) {
            lastSpeedReportNanos = now;
            UpdateProgressSample downloadSample = downloadUpdateModel.getReadySample();
            UpdateProgressSample installSample = installUpdateModel.getReadySample();
            // download progress is worth 90% of the score
            float overallPercentage = (downloadSample.getPercentage() * 0.9f) + (installSample.getPercentage() * 0.1f);
            callback.onUpdateProgress(getMainDlcManifest(), Math.round(overallPercentage),
                    installSample.getSecondsRemaining(), downloadSample.getEstimatedBytesPerSecond());
        }
    }

    /**
     * Walks the sorted list backwards so that dependants are seen before their dependencies. For
     * the sorted list [A, B, C] where C depends on A: C is kept and A is marked, B is kept, and A
     * is skipped, giving [B, C]. Inserting at index 0 preserves the sorted order. A pruned
     * operation still runs, inside the task of the operation that depends on it.
     */
    private List<UpdateOperation> pruneSortedOperations(List<UpdateOperation> sortedUpdateOperations) {
        List<UpdateOperation> pruned = new ArrayList<>();
        Set<UpdateOperation> nodePruningSet = new HashSet<>();

        for (int i = sortedUpdateOperations.size() - 1; i >= 0; i--) {
            UpdateOperation sortedUpdateOperation = sortedUpdateOperations.get(i);
            if (!nodePruningSet.contains(sortedUpdateOperation)) {
                pruned.add(0, sortedUpdateOperation);
            }
            // add all dependencies
            nodePruningSet.addAll(sortedUpdateOperation.getDependencies());
        }
        return pruned;
    }

    /**
     * For each manifest, scans the subfolders of the dlc root whose name equals the dlc name. It
     * deletes every file under them whose canonical path the manifest does not list. Folders
     * themselves are never removed. A file that no longer exists is still reported as deleted. An
     * IOException from resolving a canonical path stops the whole pass; it is only logged and does
     * not fail the update.
     */
    private void removeLegacyFiles() {
        try {
            for (ChopsDlcManifest<DisembodiedChunk> dlc : dlcManifests) {
                // The folder is listed again for each manifest; null means it does not exist or
                // cannot be read, and that manifest is skipped.
                File[] dlcDirectories = this.dlcDirectory.listFiles();
                if (dlcDirectories == null) {
                    continue;
                }
                for (File dlcDirectory : dlcDirectories) {
                    if (dlcDirectory.isDirectory() && isInDownloadSet(dlcDirectory, dlc)) {
                        // dlc directory -> this contains legacy files
                        Map<String, ChopsFile<DisembodiedChunk>> newFiles = flattenFileList(dlcDirectory, dlc);
                        List<String> oldFiles = flattenFileList(flattenFileSystem(dlcDirectory, null));
                        for (String oldFile : oldFiles) {
                            if (!newFiles.containsKey(oldFile)) {
                                File file = new File(oldFile);
                                if (file.exists()) {
                                    if (!file.delete()) {
                                        callback.onLegacyFileDeleteFailed(getMainDlcManifest(), file);
                                        continue;
                                    }
                                }
                                callback.onLegacyFileDeleteSucceeded(getMainDlcManifest(), file);
                            }
                        }
                    }
                }
            }

        } catch (IOException e) {
            logger.error("failed to delete legacy files", e);
        }
    }

    /**
     * Touches every file of every manifest after writing, so the names and lengths on disk match
     * the manifests.
     */
    private void checkInstallation(boolean recheckIntegrity) {
        for (ChopsDlcManifest<DisembodiedChunk> dlc : dlcManifests) {
            if (!dlc.getChopsFiles().isEmpty()) {
                for (ChopsFile<DisembodiedChunk> chopsFile : dlc.getChopsFiles()) {
                    File dlcFolder = new File(dlcDirectory, dlc.getDlcName());
                    setFileLengthAndName(new File(dlcFolder, chopsFile.getPath()), chopsFile);
                }
            }
        }
    }

    /**
     * Blocks until the installation is complete.
     */
    private void installStreamUpdateOperations(UpdateStateModel updateStateModel, List<UpdateOperation> sortedAndPrunedUpdateOperations) {
        // Saves the state model before any operation runs.
        updateStateService.setUpdateState(updateStateModel);
        final AtomicInteger successCount = new AtomicInteger();
        final AtomicInteger failureCount = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(10);
        try {
            for (final UpdateOperation op : sortedAndPrunedUpdateOperations) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Once any task has failed, the tasks that start later skip their work
                            // without counting a success, so the final count check still throws.
                            if (failureCount.get() <= 0) {
                                run(op);
                                successCount.incrementAndGet();
                            }
                        } catch (Throwable t) {
                            failureCount.incrementAndGet();
                            // Cancellation is recognised only through the cause; any other
                            // throwable is recorded as UPDATE_NOT_POSSIBLE.
                            if (t.getCause() instanceof InterruptedException) {
                                logger.error("Update operation cancelled", t);
                                setError(UpdateCallback.UpdateState.CANCELLED, t);
                            } else {
                                logger.error("Update operation failed", t);
                                setError(UpdateCallback.UpdateState.UPDATE_NOT_POSSIBLE, t);
                            }
                        }
                    }

                    // Runs dependencies depth first before the operation itself, which is how
                    // pruned operations get executed.
                    private void run(UpdateOperation op) {
                        for (UpdateOperation childOp : op.getDependencies()) {
                            run(childOp);
                        }
                        op.run();
                    }
                });
            }
        } finally {
            // shutdown lets the queued tasks finish. The thousand-day wait has no practical limit
            // and ends only when the pool empties or the thread is interrupted.
            executor.shutdown();
            try {
                // wait for a thousand days
                executor.awaitTermination(1000, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                // kill all threads
                logger.error("interrupted while waiting for termination (cancel)");
                // On interrupt, the running tasks are interrupted and given 20 seconds to stop.
                // CANCELLED is then recorded and a failure counted, so the check below throws. run
                // keeps CANCELLED, because setError preserves the first state.
                executor.shutdownNow();
                try {
                    executor.awaitTermination(20, TimeUnit.SECONDS);
                } catch (InterruptedException ie) {
                    logger.error("interrupted again while waiting for fast termination (cancel)");
                }
                setError(UpdateCallback.UpdateState.CANCELLED, e);
                failureCount.incrementAndGet();
            }
        }


        statistics.failedUpdateOperations = failureCount.get();
        statistics.successfulUpdateOperations = successCount.get();

        // For example, 120 operations with 118 successes and no failures still throw, since two
        // tasks did not complete.
        if ((failureCount.get() > 0) || (successCount.get() != sortedAndPrunedUpdateOperations.size())) {
            throw new IllegalStateException(
                    "Installation failed. operations: failureCount:" + failureCount.get()
                            + ", successCount/total:" + successCount.get() + "/" + sortedAndPrunedUpdateOperations.size());
        }
    }


    /**
     * Sorts the update operations.
     *
     * @param updateOperations the ops
     * @return a sorted list of update operations
     */
    private List<UpdateOperation> sortUpdateOperations(List<UpdateOperation> updateOperations) throws IOException {
        List<UpdateOperation> result = new ArrayList<>();
        while (true) {
            // pick the next node that has no mark yet
            UpdateOperation op = getUnmarkedOp(updateOperations);
            if (op != null) {
                if (!visit(op, result)) {
                    throw new IllegalStateException("update operations are cyclical, unable to untangle");
                }
            } else {
                return result;
            }
        }
    }

    /**
     * Depth first search step of the topological sort.
     *
     * @return false if the node is already being visited (a cycle)
     */
    private boolean visit(UpdateOperation node, List<UpdateOperation> sortedUpdateOperations) throws IOException {
        // TEMPORARY means the node is on the current search path, so reaching it again closes a
        // cycle.
        if (node.getMark() == TopologicalSortMarker.TEMPORARY) {
            return false;
        }
        if (node.getMark() == TopologicalSortMarker.NONE) {
            node.setMark(TopologicalSortMarker.TEMPORARY);

            for (UpdateOperation updateOperation : node.getDependencies()) {
                if (!visit(updateOperation, sortedUpdateOperations)) {
                    // cycle detected - need to reorder
                    updateOperation.createSelfContainedOperation();
                    node.removeDependency(updateOperation);
                    updateOperation.addDependency(node);
                }
            }
            // PERMANENT nodes are skipped by later visits and removed from the input list by
            // getUnmarkedOp.
            node.setMark(TopologicalSortMarker.PERMANENT);
            sortedUpdateOperations.add(node);
        }
        return true;
    }

    /**
     * Removes the marked operations it passes and returns the first unmarked one without removing
     * it. When it returns null, the list has been emptied.
     */
    private UpdateOperation getUnmarkedOp(List<UpdateOperation> updateOperations) {
        for (Iterator<UpdateOperation> iterator = updateOperations.iterator(); iterator.hasNext(); ) {
            UpdateOperation updateOperation = iterator.next();
            if (updateOperation.getMark() == TopologicalSortMarker.NONE) {
                return updateOperation;
            } else {
                // already sorted
                iterator.remove();
            }
        }
        return null;
    }


    private List<UpdateOperation> fillStreamingUpdateOperations(Set<FileSystemChunk> whatWeHave, Set<DisembodiedChunk> chunksToDownload) throws InterruptedException {
        logger.trace("creating map of all chunks");
        List<UpdateOperation> updateOperations = new ArrayList<>();
        // Guava's union iterates chunksToDownload first and whatWeHave after, so for a hash
        // present in both, the local chunk overwrites the entry and is preferred.
        Set<AbstractChunk> allChunks = Sets.union(chunksToDownload, whatWeHave);
        Map<ChunkHash, AbstractChunk> allChunksMap = new HashMap<>();
        for (AbstractChunk chunk : allChunks) {
            allChunksMap.put(chunk.getHash(), chunk);
        }
        for (ChopsDlcManifest<DisembodiedChunk> dlcManifest : dlcManifests) {
            logger.trace("populating update operations for {}", dlcManifest.getDlcName());
            fillStreamingUpdateOperations(allChunksMap, dlcManifest, dlcDirectory, updateOperations);
        }
        return updateOperations;
    }

    /**
     * The hash-to-operation map is per dlc. Every position that holds the same content becomes one
     * more write target of a single operation, so one download or one read serves all of them; the
     * same hash in two dlcs yields two operations.
     */
    private void fillStreamingUpdateOperations(Map<ChunkHash, AbstractChunk> allChopsChunksMap, ChopsDlcManifest<? extends Chunk> dlcManifest, File dlcDirectory, List<UpdateOperation> updateOperations) throws InterruptedException {
        // there are two valid ways to populate this: local or remote
        // the stream update operation handles both - so we'll create the entire set
        Map<ChunkHash, UpdateOperation> updateOperationMap = new HashMap<>();
        logger.trace("processing {} files into streaming operations", dlcManifest.getChopsFiles().size());
        for (ChopsFile<? extends Chunk> chopsFile : dlcManifest.getChopsFiles()) {

            // Checked per file and per chunk, so a cancel is noticed during long planning.
            checkInterrupted();
            // The running sum of chunk lengths gives each chunk's position; chunks of 4096, 4096
            // and 1000 bytes sit at offsets 0, 4096 and 8192.
            long fileOffset = 0;
            UpdateOperation updateOperationImpl;
            ImmutableList<? extends Chunk> chunks = chopsFile.getChunks();

            // files without chunks get their own operation
            if (chunks.isEmpty()) {
                // A file without chunks still needs creating, and its operation takes part in
                // reservation and sorting like the rest.
                updateOperations.add(new CreateEmptyFileUpdateOperation(dlcDirectory, dlcManifest, chopsFile));
                continue;
            }

            for (Chunk chunk : chunks) {
                checkInterrupted();
                // Assumes every hash in the manifest is in the map; if one is not, abstractChunk
                // is null and the next line throws NullPointerException.
                AbstractChunk abstractChunk = allChopsChunksMap.get(chunk.getHash());
                updateOperationImpl = updateOperationMap.get(abstractChunk.getHash());

                if (updateOperationImpl == null) {

                    if (abstractChunk instanceof FileSystemChunk) {
                        FileSystemChunk fileSystemChunk = (FileSystemChunk) abstractChunk;

                        // need a local operation if the file does not match
                        if (!offsetAndPathAndLengthMatches(fileSystemChunk, chunk, dlcManifest.getKey(), chopsFile, fileOffset)) {
                            updateOperationImpl = new UpdateOperationImpl(dlcDirectory, dlcManifest, fileSystemChunk);
                            statistics.localUpdateOperations++;
                        }
                    } else {
                        updateOperationImpl = new RemoteUpdateOperationImpl(config, abstractChunk.getLength(), dlcDirectory,
                                dlcManifest, downloadUpdateModel, installUpdateModel);
                        statistics.remoteUpdateOperations++;
                    }
                    if (updateOperationImpl != null) {
                        updateOperations.add(updateOperationImpl);
                        updateOperationMap.put(abstractChunk.getHash(), updateOperationImpl);
                        updateOperationImpl.addWriteTarget(chopsFile, abstractChunk, fileOffset);

                    }
                } else {
                    updateOperationImpl.addWriteTarget(chopsFile, abstractChunk, fileOffset);
                }
                fileOffset += chunk.getLength();
            }
        }
    }

    /**
     * The target path is built from the dlc key name plus the file path. Absolute paths are
     * compared without resolving them, so a difference only in letter case or through a link
     * counts as a mismatch.
     */
    private boolean offsetAndPathAndLengthMatches(FileSystemChunk fileSystemChunk, Chunk chunk, ChopsDlcKey dlcKey, ChopsFile chopsFile, long fileOffset) {
        File targetFile = new File(dlcDirectory, dlcKey.getName() + "/" + chopsFile.getPath());
        return fileSystemChunk.getFile().getAbsolutePath().equals(targetFile.getAbsolutePath())
                && (fileOffset == fileSystemChunk.getStartOffset())
                && (chunk.getLength() == fileSystemChunk.getLength());
    }

    /**
     * With a recheck, the state service decides which chunks are present. Without one, chunks are
     * inferred from the installed manifest, and the files are not read.
     */
    private void fillInstalledChunks(boolean recheckIntegrity, Set<FileSystemChunk> whatWeHave) throws IOException {
        if (recheckIntegrity) {
            for (ChopsDlcManifest<DisembodiedChunk> dlc : dlcManifests) {
                logger.trace("checking parts to download for {}", dlc.getDlcName());
                updateStateService.fillChunkSets(whatWeHave, dlc);
            }
        } else {
            for (ChopsDlcManifest<DisembodiedChunk> dlc : dlcManifests) {
                ChopsDlcManifest<DisembodiedChunk> currentInstallInfo = updateStateService.getInstalledManifest(dlc.getDlcName());
                if (currentInstallInfo != null) {
                    File currentlyInstalledDlcDirectory = new File(dlcDirectory, currentInstallInfo.getDlcName());
                    // we have current install information
                    for (ChopsFile<DisembodiedChunk> chopsFile : currentInstallInfo.getChopsFiles()) {
                        // The folder is named after the installed manifest's dlc, which may differ
                        // from the manifest being installed.
                        whatWeHave.addAll(getChunksInDlcDirectory(chopsFile, new File(currentlyInstalledDlcDirectory, chopsFile.getPath())));
                    }
                }
            }
        }
    }

    /**
     * Lays the manifest chunks end to end in the given file. Only offsets and lengths are
     * computed; the file is not read.
     */
    private List<FileSystemChunk> getChunksInDlcDirectory(ChopsFile<DisembodiedChunk> chopsFile, File file) {
        List<FileSystemChunk> chunks = new ArrayList<>();
        long currentOffset = 0;

        logger.trace("chops file {} has {} chunks", chopsFile.getPath(), chopsFile.getChunks().size());
        for (DisembodiedChunk disembodiedChunk : chopsFile.getChunks()) {

            chunks.add(new FileSystemChunk(file, currentOffset, disembodiedChunk.getLength(), disembodiedChunk.getHash()));
            currentOffset += disembodiedChunk.getLength();
        }
        return chunks;
    }

    private void fillPreviouslyDownloadedData(boolean recheckIntegrity, Set<FileSystemChunk> whatWeHave, UpdateStateModel updateStateModel) throws InterruptedException {

        logger.trace("checking already downloaded parts for {}", getMainDlcManifest().getDlcName());

        // Unreadable chunks are dropped, and with a recheck, so are chunks whose bytes no longer
        // hash to their recorded hash.
        for (FileSystemChunk existingDownloadedChunk : updateStateModel.getDownloadedChunks()) {
            checkInterrupted();
            if (existingDownloadedChunk.getFile().canRead()) {
                // check hash
                if (recheckIntegrity && !verifyHashMatch(existingDownloadedChunk)) {
                    try {
                        logger.warn("file {} hash mismatch, downloading again", existingDownloadedChunk.getFile().getCanonicalPath());
                        continue;
                    } catch (IOException e) {
                        // This IOException can only come from resolving the path for the log
                        // message; the chunk is dropped either way.
                        continue;
                    }
                }
                whatWeHave.add(existingDownloadedChunk);
            }
        }
        // whatWeHave held only these downloads at this point, so the saved state now lists exactly
        // the kept chunks.
        updateStateModel.setDownloadedChunks(whatWeHave);
        updateStateService.setUpdateState(updateStateModel);
    }

    /**
     * Sums the uncompressed lengths of the given chunks.
     */
    private long getUncompressedDownloadSize(Sets.SetView<DisembodiedChunk> whatWeDownload) {
        long result = 0;
        for (DisembodiedChunk chunk : whatWeDownload) {
            result += chunk.getLength();
        }
        return result;
    }

    /**
     * Reads the chunk's bytes from its start offset, hashes them with the chunk hash service and
     * compares the result with the recorded hash. Any read failure, a missing file or a file
     * shorter than the chunk (readFully throws EOFException) returns false.
     */
    private boolean verifyHashMatch(FileSystemChunk chunk) {
        File f = chunk.getFile();
        byte[] chunkBytes;
        if (f.canRead()) {
            chunkBytes = new byte[chunk.getLength()];
        } else {
            return false;
        }
        try {
            FileInputStream fileInputStream = new FileInputStream(f);
            try {
                long startOffset = chunk.getStartOffset();
                long skip = fileInputStream.skip(startOffset);
                // A short skip is only logged; reading then starts at the position actually
                // reached.
                if (startOffset != skip) {
                    logger.error("should have skipped {} but managed {}, file {} can not be verified", startOffset, skip, f.getPath());
                }
                ByteStreams.readFully(fileInputStream, chunkBytes);
                // check the bytes:
                ChunkHash memChunk = chunkHashService.getHash(chunkBytes);
                return chunk.getHash().equals(memChunk);
            } catch (IOException e) {
                logger.error("could not read chunk for hash verification", e);
            } finally {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
        } catch (FileNotFoundException e) {
            logger.error("file not found for chunk verification", e);
        }
        return false;
    }


    /**
     * Renaming the canonical file onto the requested path makes the on-disk name match the
     * manifest exactly. A failed rename throws RuntimeException, which the IOException handler
     * does not catch. A longer file is cut to the manifest length; a shorter one is left as it is.
     * Other IOExceptions are only logged.
     */
    private void setFileLengthAndName(File file, ChopsFile<? extends Chunk> chopsFile) {
        RandomAccessFile randomAccessFile = null;
        try {
            long modelFileSize = chopsFile.getLength();
            // renaming the canonical file to the expected name fixes the case of the name on disk
            if (!file.getCanonicalFile().renameTo(file)) {
                logger.trace("checking case and length of {}, {}",
                        chopsFile.getPath(), file.exists() ? "file exists" : "file missing");
                throw new RuntimeException("Could not rename file");
            }

            randomAccessFile = new RandomAccessFile(file, "rw");

            // trim the local file to the length from the manifest
            if (randomAccessFile.length() > modelFileSize) {
                randomAccessFile.setLength(modelFileSize);
            }
        } catch (IOException e) {
            logger.error("failed to trim file sizes", e);
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    logger.warn("Closing file", e);
                }
            }
        }
    }


    /**
     * Canonical paths make these comparable with the keys built by the map overload below.
     */
    private List<String> flattenFileList(List<File> oldFiles) throws IOException {
        List<String> oldFilesArray = new ArrayList<>();
        for (File oldFile : oldFiles) {
            oldFilesArray.add(oldFile.getCanonicalPath());
        }
        return oldFilesArray;
    }

    /**
     * Collects the regular files under dir recursively, excluding folders. A missing path adds
     * nothing, and a folder whose listing returns null is skipped.
     */
    private List<File> flattenFileSystem(File dir, List<File> result) {
        if (result == null) {
            result = new ArrayList<>();
        }
        if (dir.exists()) {
            if (dir.isDirectory()) {
                File[] dirContents = dir.listFiles();
                if (dirContents != null) {
                    for (File directoryFile : dirContents) {
                        result = flattenFileSystem(directoryFile, result);
                    }
                }
            } else {
                result.add(dir);
            }
        }
        return result;
    }

    /**
     * Maps the canonical path of each manifest file under the given folder to its file entry; used
     * as the keep-list in removeLegacyFiles.
     */
    private Map<String, ChopsFile<DisembodiedChunk>> flattenFileList(File dlcDirectory, ChopsDlcManifest<DisembodiedChunk> dlcManifest) throws IOException {
        Map<String, ChopsFile<DisembodiedChunk>> newFilesList = new HashMap<>();
        for (ChopsFile<DisembodiedChunk> newFile : dlcManifest.getChopsFiles()) {
            newFilesList.put(new File(dlcDirectory, newFile.getPath()).getCanonicalPath(), newFile);
        }
        return newFilesList;
    }


    /**
     * Exact, case-sensitive match of the folder name against the dlc name.
     */
    private boolean isInDownloadSet(File oldFile, ChopsDlcManifest<DisembodiedChunk> dlc) {
        return dlc.getDlcName().equals(oldFile.getName());
    }

    public ChopsDlcManifest<DisembodiedChunk> getDlc() {
        return getMainDlcManifest();
    }

    /**
     * Reads the interrupt flag without clearing it, so later checks and blocking calls still see
     * it.
     */
    void checkInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Thread death");
        }
    }

    /**
     * Throws IndexOutOfBoundsException if the key list is empty.
     */
    public ChopsDlcKey getMainDlc() {
        return dlcs.get(0);
    }

    public ChopsDlcManifest<DisembodiedChunk> getMainDlcManifest() {
        return dlcManifests.get(0);
    }

    @SuppressWarnings("UnusedDeclaration")
    public UpdatePhaseStatistics getStatistics() {
        return statistics;
    }

    /**
     * Counters filled in as actualRun proceeds and readable from other threads while it runs; all
     * of them stay zero for the steps not yet reached.
     */
    public static class UpdatePhaseStatistics {
        public volatile int previouslyDownloadedChunks;
        public volatile int installationChunks;
        public volatile int installedChunks;
        public volatile long downloadSizeBytes;
        public volatile long installSizeBytes;
        public volatile int streamingOperationsBeforePruning;
        public volatile int dependantUpdateOperations;
        public volatile int sortedUpdateOperations;
        public volatile int updateOperationThreads;
        public volatile int localUpdateOperations;
        public volatile int remoteUpdateOperations;
        public volatile int successfulUpdateOperations;
        public volatile int failedUpdateOperations;

        @Override
        public String toString() {
            return "UpdatePhaseStatistics{" +
                    "previouslyDownloadedChunks=" + previouslyDownloadedChunks +
                    ", installationChunks=" + installationChunks +
                    ", installedChunks=" + installedChunks +
                    ", downloadSizeBytes=" + downloadSizeBytes +
                    ", installSizeBytes=" + installSizeBytes +
                    ", streamingOperationsBeforePruning=" + streamingOperationsBeforePruning +
                    ", dependantUpdateOperations=" + dependantUpdateOperations +
                    ", sortedUpdateOperations=" + sortedUpdateOperations +
                    ", updateOperationThreads=" + updateOperationThreads +
                    ", localUpdateOperations=" + localUpdateOperations +
                    ", remoteUpdateOperations=" + remoteUpdateOperations +
                    ", successfulUpdateOperations=" + successfulUpdateOperations +
                    ", failedUpdateOperations=" + failedUpdateOperations +
                    '}';
        }
    }

    /**
     * Builds its text only in toString, which the logger calls only when the trace message is
     * actually written.
     */
    private class NamePrinter {

        private final List<ChopsDlcManifest<DisembodiedChunk>> dlcs;

        public NamePrinter(List<ChopsDlcManifest<DisembodiedChunk>> dlcs) {
            this.dlcs = dlcs;
        }

        @Override
        public String toString() {

            StringBuilder result = new StringBuilder();

            for (ChopsDlcManifest<DisembodiedChunk> dlc : this.dlcs) {
                // Each key is followed by a space, so the text ends with a trailing space.
                result.append(dlc.getKey()).append(' ');
            }

            return result.toString();
        }
    }

}
