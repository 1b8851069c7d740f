/*
 * Runs the DLC discovery, update and uninstall work of the client on a private thread pool,
 * building one phase object per job and handing it to the executor. Each start method first makes
 * sure a live executor exists, then takes locks through LockingUtil, tells the callback the work
 * is about to start, and only then queues the phases. Update and uninstall requests are grouped by
 * the DLC chains reported in a DiscoveryResult, so one phase covers a whole chain. Shutdown drops
 * the executor reference, so a later start call builds a fresh pool.
 */
package com.nornetec.chops.engine.impl;

import com.nornetec.chops.client.impl.LockingUtil;
import com.nornetec.chops.clientmodel.ChopsClientConfig;
import com.nornetec.chops.engine.ChopsEngine;
import com.nornetec.chops.engine.DiscoveryCallback;
import com.nornetec.chops.engine.UninstallCallback;
import com.nornetec.chops.engine.UpdateCallback;
import com.nornetec.chops.enginemodel.DiscoveryResult;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.service.ChopsServiceConfig;
import com.nornetec.chops.service.ChunkHashService;
import com.nornetec.chops.service.JsonService;
import com.nornetec.chops.service.impl.ChunkHashServiceImpl;
import com.nornetec.chops.service.impl.FileSystemUpdateStateService;
import com.nornetec.chops.service.impl.ManifestFetcherServiceImpl;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.util.ChopsServiceConfigFactory;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsProductManifestKey;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChopsEngineImpl implements ChopsEngine
{
    private final static Logger log = LoggerFactory.getLogger(ChopsEngine.class);
    /**
     * Our internal thread pool executor that handles the dispatching of the Phases we run.
     */
    private volatile ThreadPoolExecutor chopsEngineExecutor;
    private final ChopsProductManifestKey currentProductVersion;
    private final File filestorePath;
    private final ChopsEnvironment environment;
    private final File sideloadPath;
    private final ChopsServiceConfig serviceConfig;
    private final JsonService jsonService;
    /**
     * Not final, so the setter can replace it; only phases built after the call get the new
     * service, since each phase receives the reference when it is built.
     */
    private ManifestFetcherServiceImpl manifestFetcherService;
    private final ChunkHashService chunkHashService;

    private final ChopsClientConfig clientConfig;

    public ChopsEngineImpl(ChopsClientConfig config)
    {
        ChopsServiceConfigFactory.getChopsServiceConfig(config.getEnv());

        currentProductVersion = config.getChopsProductManifestKey();
        filestorePath = config.getInstallDir();
        environment = config.getEnv();
        // With no sideload directory configured, sideloaded packages are looked for in a
        // "packages" subfolder of the install directory.
        if (config.getSideloadDir() == null)
        {
            sideloadPath = new File(filestorePath, "packages");
        } else
        {
            sideloadPath = config.getSideloadDir();
        }

        serviceConfig = ChopsServiceConfigFactory.getChopsServiceConfig(environment);
        jsonService = new JsonService(serviceConfig);
        manifestFetcherService = new ManifestFetcherServiceImpl(serviceConfig, jsonService, config.getTimeoutSeconds(), TimeUnit.SECONDS);
        chunkHashService = new ChunkHashServiceImpl();
        clientConfig = config;
    }

    public void setManifestFetcherService(ManifestFetcherServiceImpl manifestFetcherService)
    {
        this.manifestFetcherService = manifestFetcherService;
    }

    public ManifestFetcherServiceImpl getManifestFetcherService()
    {
        return manifestFetcherService;
    }

    @Override
    public synchronized void startDiscovery(DiscoveryCallback callback)
    {
        // The executor must exist before the phase is queued, because a previous shutdown leaves
        // the field null.
        secureExecutor();
        // Start locking with a single lock so that we know discovery is not already running, but before other
        // phases start to run we lock the DLC specifically.
        LockingUtil.globalChopsLockIfNoOtherLocksOrThrow(LockingUtil.DISCOVERY);
        // Reported before the phase is queued, so the callback sees this state before any state
        // the phase itself reports; if the lock call above throws, neither the callback nor the
        // phase runs.
        callback.onStateChange(DiscoveryCallback.DiscoveryState.DISCOVERY_ABOUT_TO_START);
        chopsEngineExecutor.execute(new DiscoveryPhase(environment, currentProductVersion, callback,
                                                       new FileSystemUpdateStateService(filestorePath, sideloadPath,
                                                                                        jsonService, chunkHashService),
                                                       manifestFetcherService));
    }


    /**
     * Two-stage stop: a polite shutdown with one second of grace, then an interrupting shutdownNow
     * with thirty more seconds; returns false if the pool still has not stopped or the waiting
     * thread is interrupted.
     */
    boolean shutdownAndAwaitTermination(ExecutorService pool)
    {
        pool.shutdown(); // Disable new tasks from being submitted
        try
        {
            // Wait a while for existing tasks to terminate
            log.debug("waiting a while");
            if (!pool.awaitTermination(1, TimeUnit.SECONDS))
            {
                log.debug("hardened shutdown");
                pool.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!pool.awaitTermination(30, TimeUnit.SECONDS))
                {
                    log.error("Pool did not terminate");
                    return false;
                }
            }

            // Reached either when the tasks finished within the first second or when they stopped
            // after being interrupted.
            return true;
        } catch (InterruptedException ie)
        {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
            // The interrupt flag is restored so callers up the stack can still see that this
            // thread was interrupted.
            return false;
        }
    }


    @Override
    public synchronized boolean isShutdown()
    {
        return chopsEngineExecutor == null;
    }

    /**
     * Shuts down the chops engine. This waits for any running tasks to terminate.
     * @return true if termination was successful, otherwise false.
     */
    @Override
    public synchronized boolean shutdown()
    {
        log.debug("chops shutdown requested");
        boolean isTerminated = true;
        if (!isShutdown())
        {
            // The field is cleared before waiting, so isShutdown is true at once and the next
            // start call creates a new pool instead of reusing the stopping one.
            ThreadPoolExecutor oldExecutor = chopsEngineExecutor;
            chopsEngineExecutor = null;
            isTerminated = shutdownAndAwaitTermination(oldExecutor);
        }
        log.info("chops shutdown completed. clean: " + isTerminated);
        return isTerminated;
    }

    @Override
    public synchronized ImmutableSet<ChopsDlcKey> startUninstall(DiscoveryResult discoveryResult,
                                                                 ImmutableCollection<ChopsDlcKey> installationTargetDlcs,
                                                                 UninstallCallback callback)
    {
        secureExecutor();
        ArrayList<Runnable> phases = new ArrayList<>();

        // TreeSet keeps the keys unique and sorted, which requires ChopsDlcKey to be comparable;
        // lockKeys holds every member of every chosen chain, resultKeys only the requested keys
        // that got a phase.
        TreeSet<ChopsDlcKey> lockKeys = new TreeSet<>();
        TreeSet<ChopsDlcKey> resultKeys = new TreeSet<>();
        for (ChopsDlcKey dlcKey : installationTargetDlcs)
        {
            // Skipping depends on order: a key is dropped only if a chain handled earlier in the
            // loop already contains it. Example: targets A then B, with A's chain being {A, B},
            // give one phase, resultKeys {A} and lockKeys {A, B}.
            if (lockKeys.contains(dlcKey))
            {
                log.info("Skipping dlc that was specified for uninstall, but is redundant (dlc chain maybe?): {}",
                         dlcKey);
                continue;
            }
            ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> dlcChain =
                    discoveryResult.getDlcChain(dlcKey);
            resultKeys.add(dlcKey);
            phases.add(new UninstallPhase(discoveryResult, dlcChain.keySet(), callback,
                                          filestorePath));
            lockKeys.addAll(dlcChain.keySet());
        }

        // With nothing to do no lock is taken and the empty resultKeys set is returned.
        if (phases.size() == 0)
        {
            log.warn("No uninstall operations to perform");
        } else if (LockingUtil.globalChopsLockCheckNotLockedAndLock(LockingUtil.DISCOVERY, LockingUtil.getLocksForDlcKeys(
                lockKeys)))
        {
            // The callback receives every locked chain member, not just the requested keys.
            callback.onStateChange(ImmutableSet.copyOf(lockKeys),
                                   UninstallCallback.UninstallState.UNINSTALL_ABOUT_TO_START);
            for (Runnable phase : phases)
            {
                chopsEngineExecutor.execute(phase);
            }
        } else
        {
            log.warn("Locking failed, refusing to run uninstall.");
            return ImmutableSet.of();
        }

        // Returns the requested keys that got a phase, which may be fewer than were passed in when
        // some were covered by another key's chain.
        return ImmutableSet.copyOf(resultKeys);
    }

    @Override
    public synchronized ImmutableSet<ChopsDlcKey> startUpdate(DiscoveryResult discoveryResult,
                                                              ImmutableCollection<ChopsDlcKey> installationTargetDlcs,
                                                              UpdateCallback callback)
    {
        // Same as the four-argument form with overrideExisting set to false.
        return startUpdate(discoveryResult, installationTargetDlcs, callback, false);
    }


    @Override
    public synchronized ImmutableSet<ChopsDlcKey> startUpdate(DiscoveryResult discoveryResult,
                                                              ImmutableCollection<ChopsDlcKey> installationTargetDlcs,
                                                              UpdateCallback callback, boolean overrideExisting)
    {
        secureExecutor();
        ArrayList<Runnable> phases = new ArrayList<>();

        TreeSet<ChopsDlcKey> lockKeys = new TreeSet<>();
        TreeSet<ChopsDlcKey> resultKeys = new TreeSet<>();

        ChopsDlcKey phaseStartPoint = null;
        for (ChopsDlcKey dlcKey : installationTargetDlcs)
        {
            // Same chain-based skipping as in startUninstall: a key already locked by an earlier
            // chain is not handled again.
            if (lockKeys.contains(dlcKey))
            {
                log.info("Skipping dlc that was specified for update, but is redundant (dlc chain maybe?): {}",
                         dlcKey);
                continue;
            }
            ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> dlcChain =
                    discoveryResult.getDlcChain(dlcKey);
            resultKeys.add(dlcKey);
            phaseStartPoint = phaseStartPoint == null ? dlcKey : phaseStartPoint;
            // A chain whose members the discovery result marks as sideloadable is installed from
            // the local sideload folder; otherwise an UpdatePhase fetches it from the repository.
            if (discoveryResult.isSideloadable(dlcChain.keySet()))
            {
                log.trace("installing as sideloaded: {}", dlcChain.keySet());
                // Each phase gets its own FileSystemUpdateStateService built on the same paths and
                // shared services.
                phases.add(new SideLoadingUpdatePhase(new FileSystemUpdateStateService(filestorePath, sideloadPath,
                                                                                       jsonService, chunkHashService),
                                                      callback, dlcChain.keySet(), discoveryResult));
                lockKeys.addAll(dlcChain.keySet());
            } else
            {
                // One phase covers the whole dlc chain.
                log.trace("installing from repository: {}", dlcChain.keySet());
                UpdatePhase phase = new UpdatePhase(environment, serviceConfig,
                                                    new FileSystemUpdateStateService(filestorePath, sideloadPath,
                                                                                     jsonService, chunkHashService),
                                                    manifestFetcherService, chunkHashService, callback,
                                                    dlcChain.keySet(), discoveryResult, clientConfig, overrideExisting);
                lockKeys.addAll(dlcChain.keySet());
                phases.add(phase);
            }
        }

        if (phases.size() == 0)
        {
            log.warn("No update operations to perform");
        } else if (LockingUtil.globalChopsLockCheckNotLockedAndLock(LockingUtil.DISCOVERY, LockingUtil.getLocksForDlcKeys(
                lockKeys)))
        {
            callback.onStateChange(ImmutableSet.copyOf(lockKeys),
                                   UpdateCallback.UpdateState.UPDATE_ABOUT_TO_START);
            for (Runnable phase : phases)
            {
                chopsEngineExecutor.execute(phase);
            }
        } else
        {
            log.warn("Locking failed, refusing to run update.");
            return ImmutableSet.of();
        }
        return ImmutableSet.copyOf(resultKeys);

    }

    /**
     * If the chopsEngineExecutor is null or it has been shutdown, create a new one.
     */
    private synchronized void secureExecutor()
    {
        if (chopsEngineExecutor == null || chopsEngineExecutor.isShutdown())
        {
            // Core size 0 with a 10 second keep-alive lets idle threads end, so an unused pool
            // holds no threads; the queue is unbounded, so tasks wait in it rather than being
            // refused while the pool is running.
            chopsEngineExecutor = new ThreadPoolExecutor(0, 5, // at most 5 concurrent threads
                                                         10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                                                         new ThreadFactory()
            {
                                                             // Numbers the threads of this pool only, so names
                                                             // run chops-pool-1, chops-pool-2 and so on, starting
                                                             // again for each new pool.
                                                             private final AtomicInteger threadCounter = new AtomicInteger();

                                                             @Override
                                                             public Thread newThread(Runnable runnable)
                                                             {
                                                                 Thread thread = new Thread(runnable,
                                                                                            "chops-pool-" +
                                                                                            threadCounter.incrementAndGet());
                                                                 // Daemon threads do not keep the JVM alive if the
                                                                 // application exits without calling shutdown.
                                                                 thread.setDaemon(true);
                                                                 return thread;
                                                             }
                                                         }, new ThreadPoolExecutor.AbortPolicy());
        }
    }
}
