/*
 * Runs one discovery pass on a worker thread. It reads the installed DLC manifests, tries to fetch
 * the product versions manifest online, then scans local sideloadable packages, and stores all of
 * it in one DiscoveryResult. Three UpdateProgressModel instances track these three stages, and
 * each one's onSample hook calls reportSpeed, which blends them into a single percentage for the
 * callback. run wraps actualRun, records any throwable as the first error through setError and
 * calls globalChopsUnlock for DISCOVERY. It then always delivers the result and a COMPLETED state,
 * and adds onFailed only when an error was recorded.
 */
package com.nornetec.chops.client.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.nornetec.chops.client.DiscoveryCallback;
import com.nornetec.chops.client.DiscoveryCallback.DiscoveryError;
import com.nornetec.chops.client.DiscoveryCallback.DiscoveryState;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsVersions;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.model.SideLoadablePackage;
import com.nornetec.chops.service.ManifestFetcherService;
import com.nornetec.chops.service.UpdateStateService;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsProductManifestKey;
import com.nornetec.chops.values.ChopsVersionsKey;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Phase responsible for figuring out what updates are available. It also collects all the manifests
 * during the processes.
 */
public class DiscoveryPhase implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(DiscoveryPhase.class);

    /**
     * Created in the constructor and filled in by actualRun. It is handed to the callback even
     * when discovery fails partway, so it may hold only the stages that finished.
     */
    private final DiscoveryResult discoveryResult;

    private final DiscoveryCallback callback;


    /**
     * The three progress models are created in actualRun, not the constructor, so reportSpeed can
     * only read them once actualRun has built all three. Each model is completed when its stage
     * ends.
     */
    private UpdateProgressModel currentlyInstalledUpdateModel;

    private UpdateProgressModel sideloadUpdateModel;

    private UpdateProgressModel onlineDiscoveryUpdateModel;

    private final ChopsProductManifestKey currentProductVersion;

    /**
     * Only the first throwable passed to setError is kept; later ones are dropped.
     */
    private Throwable finalException;

    /**
     * Null until setError records a failure, or until run marks the pass COMPLETED after actualRun
     * has returned.
     */
    private DiscoveryState finalState;

    private final UpdateStateService updateStateService;

    private final ManifestFetcherService manifestFetcherService;

    private final ChopsEnvironment environment;


    public DiscoveryPhase(ChopsEnvironment environment,
                          ChopsProductManifestKey currentProductVersion,
                          DiscoveryCallback dc,
                          UpdateStateService updateStateService,
                          ManifestFetcherService manifestFetcherService) {
        this.updateStateService = updateStateService;
        this.currentProductVersion = currentProductVersion;
        discoveryResult = new DiscoveryResult(currentProductVersion);
        callback = dc;
        this.manifestFetcherService = manifestFetcherService;
        this.environment = environment;
    }


    @Override
    public void run() {

        // InterruptedException gets its own branch only for its log message, and both branches
        // record FAILED. The finally calls globalChopsUnlock for DISCOVERY whether actualRun
        // returned or threw.
        try {

            actualRun();

        } catch (InterruptedException e) {
            log.warn("Discovery cancelled", e);
            setError(DiscoveryState.FAILED, e);
        } catch (Throwable t) {
            log.warn("Discovery failed", t);
            setError(DiscoveryState.FAILED, t);
        } finally {
            LockingUtil.globalChopsUnlock(LockingUtil.DISCOVERY);
        }

        // The final callbacks run after the unlock and inside their own try, so a throwing
        // callback is only logged and cannot escape the worker thread.
        try {
            if (finalState == null) {
                finalState = DiscoveryState.COMPLETED;
            }

            // The result and a COMPLETED state change are delivered on success and failure alike;
            // failure is signalled only by the extra onFailed call that follows.
            callback.onUpdateAnalysisCompleted(discoveryResult);
            callback.onStateChange(DiscoveryState.COMPLETED);

            if (finalState != DiscoveryState.COMPLETED) {
                callback.onFailed();
            }

        } catch (Throwable t) {
            log.error("Final callbacks failed", t);
        }

        log.info("DiscoveryPhase.run() done");
    }


    /**
     * Records the first failure: state and throwable are each set only while still null, so with
     * two calls the first pair wins. COMPLETED is rejected as an error state, and checkState
     * refuses any call once run has set COMPLETED.
     */
    public synchronized void setError(DiscoveryState state, Throwable t) {
        Preconditions.checkArgument(state != DiscoveryState.COMPLETED);
        Preconditions.checkArgument(t != null);
        Preconditions.checkArgument(state != null);
        Preconditions.checkState(finalState != DiscoveryState.COMPLETED); // set only once

        if (finalState == null) {
            finalState = state;
        }

        if (finalException == null) {
            finalException = t;
        }
    }


    private void actualRun() throws IOException, InterruptedException {

        log.info("DiscoveryPhase.run() starting");

        callback.onStateChange(DiscoveryState.DISCOVERING);

        ChopsVersionsKey productversion = new ChopsVersionsKey(currentProductVersion.getProduct());

        // The total of 10 carries no byte meaning, because completeRemaining is called as soon as
        // the installed manifests are read.
        currentlyInstalledUpdateModel = new UpdateProgressModel(10) {

            @Override
            protected void onSample() {
                reportSpeed();
            }
        };

        // The sideload total is the summed byte length of the sideloadable files, so progress that
        // getSideLoadablePackages reports against the model it receives is measured in file bytes.
        long size = 0;
        for (File file : updateStateService.getSideLoadableFiles(
                currentProductVersion)) {
            size += file.length();
        }
        sideloadUpdateModel = new UpdateProgressModel(size) {

            @Override
            protected void onSample() {
                reportSpeed();
            }
        };

        // The online total of 10000 is arbitrary; only the timer and the final completeRemaining
        // advance it.
        onlineDiscoveryUpdateModel = new UpdateProgressModel(10000) {

            @Override
            protected void onSample() {
                reportSpeed();
            }
        };

        ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> installedDlcs =
                updateStateService.getInstalledManifests();
        discoveryResult.storeCurrentlyInstalledDlcs(installedDlcs);
        callback.onInstalledDlcs(installedDlcs);

        /*
         * Complete installed phase & callback
         */
        currentlyInstalledUpdateModel.completeRemaining();
        callback.onStateChange(DiscoveryState.INSTALLED_COMPLETED);

        /*
         * Discover online updates
         */
        Timer timer = new Timer();

        // Guard to prevent (our code from) going online in a NO_NET mode.
        try {
            // Throwing a RuntimeException here reuses the catch below, so NO_NET is reported
            // exactly like a failed fetch: the offline flag is set and RESOURCE_NOT_FOUND is sent.
            if (environment == ChopsEnvironment.NO_NET) {
                throw new RuntimeException(
                        "Networking not allowed, running under NO_NET environment");
            }
            // We can't know the total amount of data inside rest api call
            // so for now just use 5%:s of the total progress remaining
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The task runs immediately and then once a second, each time adding 5% of
                    // what remains. Progress therefore approaches the total without reaching it:
                    // with 10000 remaining it adds 500, then 475 of the 9500 left, and so on.
                    onlineDiscoveryUpdateModel.onProcessedBytes(
                            (long)(onlineDiscoveryUpdateModel.getReadySample().getBytesRemaining()
                                    * 0.05));
                }
            }, 0, 1000);

            // Blocks until the versions manifest arrives, while the timer keeps nudging online
            // progress.
            ChopsVersions versions = manifestFetcherService.findManifest(productversion);

            timer.cancel();
            discoveryResult.storeManifest(versions);

        } catch (RuntimeException e) {
            // The timer is cancelled on the RuntimeException path as well as after a successful
            // fetch, so it stops ticking before the next stage.
            timer.cancel();

            // we are not connected to network etc.
            discoveryResult.setOffline(true);

            log.warn(
                    "Could not fetch versions manifest. We are probably not connected to the network.",
                    e);
            callback.onError(DiscoveryError.RESOURCE_NOT_FOUND);
        }

        // Online progress jumps to full whether the fetch succeeded or not.
        onlineDiscoveryUpdateModel.completeRemaining();

        /*
         * Discover available files for side loading.
         */
        List<SideLoadablePackage> sideLoadablePackages = updateStateService.getSideLoadablePackages(
                sideloadUpdateModel, currentProductVersion);
        sideloadUpdateModel.completeRemaining();

        log.info("sideloadable local packages {}", sideLoadablePackages);

        // Sideloadable packages are stored after the online manifest, so for the same keys their
        // product and DLC manifests replace the fetched ones.
        for (SideLoadablePackage slp : sideLoadablePackages) {
            discoveryResult.storeManifestFromSideloadable(slp);
        }
    }


    private void reportSpeed() {
        UpdateProgressSample installedSample = currentlyInstalledUpdateModel.getReadySample();
        UpdateProgressSample sideloadSample = sideloadUpdateModel.getReadySample();
        UpdateProgressSample onlineSample = onlineDiscoveryUpdateModel.getReadySample();

        log.info("Discovery completion stage changed: install {} sideload {} online {}",
                installedSample.getPercentage(), sideloadSample.getPercentage(),
                onlineSample.getPercentage());

        // The stages are weighted 10/50/40. For example, installed 100%, sideload 50% and online
        // 0% give 10 + 25 + 0 = 35. Math.min caps the rounded value at 100.
        float combinedProgress = installedSample.getPercentage() * 0.1f + sideloadSample.getPercentage()
                * 0.5f + onlineSample.getPercentage() * 0.4f;

        callback.onDiscoveryProgress(Math.min(100, Math.round(combinedProgress)));
    }

}
