/*
 * Runs discovery, update and uninstall for a product's DLCs as tasks on two lazily created pools
 * of daemon threads, one for discovery and one shared by updates and uninstalls. Each start method
 * is synchronized, recreates its pool if absent or shut down, builds phases for every requested
 * DLC chain, takes locks, reports the about-to-start state to the callback and then submits the
 * phases. shutdown interrupts both pools, clears them so the next start builds new ones, and waits
 * for the old threads to stop.
 */
package com.nornetec.chops.client.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.nornetec.chops.client.ChopsClient;
import com.nornetec.chops.client.DiscoveryCallback;
import com.nornetec.chops.client.UninstallCallback;
import com.nornetec.chops.client.UpdateCallback;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChopsClientImpl implements ChopsClient {
  private static final Logger log = LoggerFactory.getLogger(ChopsClient.class);
  private volatile ThreadPoolExecutor discoveryExecutors;
  private volatile ThreadPoolExecutor updateExecutors;
  /**
   * Only logs; with an unbounded queue the pool rejects in practice only after it has been shut
   * down, and the rejected task is then dropped without running.
   */
  private RejectedExecutionHandler rejectionHandler = new RejectedExecutionHandler() {
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
      ChopsClientImpl.log.error("REJECTED!!!!");
    }
  };
  private final ChopsProductManifestKey currentProductVersion;
  private final File filestorePath;
  private final ChopsEnvironment environment;
  private final File sideloadPath;
  private final ChopsServiceConfig serviceConfig;
  private final JsonService jsonService;
  private ManifestFetcherServiceImpl manifestFetcherService;
  private final ChunkHashService chunkHashService;

  public ChopsClientImpl(
          ChopsEnvironment environment,
          ChopsProductManifestKey currentProductVersion,
          File installRoot,
          File sideloadsRoot,
          int repositoryConnectTimeout,
          TimeUnit repositoryConnectionTimeoutUnit) {
    ChopsServiceConfigFactory.getChopsServiceConfig(environment);
    this.currentProductVersion = currentProductVersion;
    this.filestorePath = installRoot;
    this.environment = environment;
    // Sideloaded packages default to a packages directory under the install root when no sideload
    // root is given.
    this.sideloadPath = sideloadsRoot == null ? new File(installRoot, "packages") : sideloadsRoot;
    serviceConfig = ChopsServiceConfigFactory.getChopsServiceConfig(environment);
    jsonService = new JsonService(serviceConfig);
    manifestFetcherService = new ManifestFetcherServiceImpl(serviceConfig, jsonService, repositoryConnectTimeout, repositoryConnectionTimeoutUnit);
    chunkHashService = new ChunkHashServiceImpl();
  }

  public void setManifestFetcherService(ManifestFetcherServiceImpl manifestFetcherService) {
    this.manifestFetcherService = manifestFetcherService;
  }

  public ManifestFetcherServiceImpl getManifestFetcherService() {
    return manifestFetcherService;
  }

  @Override
  public synchronized void startDiscovery(DiscoveryCallback discoveryCallback) {
    // A pool ended by shutdown cannot take tasks, so a fresh one is built here.
    if (discoveryExecutors == null || discoveryExecutors.isShutdown()) {
      discoveryExecutors = createThreadPool();
    }
    // The global discovery lock is requested before the callback is notified or any task is
    // submitted.
    LockingUtil.globalChopsLockIfNoOtherLocksOrThrow(LockingUtil.DISCOVERY);
    discoveryCallback.onStateChange(DiscoveryCallback.DiscoveryState.DISCOVERY_ABOUT_TO_START);
    discoveryExecutors.submit(
            new DiscoveryPhase(
                    environment,
                    currentProductVersion,
                    discoveryCallback,
                    new FileSystemUpdateStateService(
                            filestorePath,
                            sideloadPath,
                            jsonService,
                            chunkHashService),
                    manifestFetcherService));
  }

  private ThreadPoolExecutor createThreadPool() {
    // At most 5 threads. A submission beyond 5 concurrent tasks waits in the queue until a
    // thread is free. Idle threads exit after 60 s.
    ThreadPoolExecutor pool = new ThreadPoolExecutor(
            5,
            5,
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory() {
              // Counter per pool, so thread names run chops-pool-1 upward and keep rising as
              // timed-out threads are replaced.
              int threadNumber = 0;

              @Override
              public Thread newThread(Runnable r) {
                Thread result = new Thread(r, "chops-pool-" + ++threadNumber);
                // Daemon threads do not keep the JVM alive, so an unfinished task does not block
                // exit.
                result.setDaemon(true);
                return result;
              }
            },
            rejectionHandler);
    // Without this the five core threads would stay alive even when idle.
    pool.allowCoreThreadTimeOut(true);
    return pool;
  }

  @Override
  public synchronized boolean shutdown() {
    log.debug("chops shutdown requested");
    // Fields are cleared before waiting, so a later start call builds new pools instead of reusing
    // ones being torn down.
    List<ThreadPoolExecutor> dead = new ArrayList<>();
    if (discoveryExecutors != null) {
      // shutdownNow interrupts running phases and discards queued ones.
      discoveryExecutors.shutdownNow();
      dead.add(discoveryExecutors);
      discoveryExecutors = null;
    }
    if (updateExecutors != null) {
      updateExecutors.shutdownNow();
      dead.add(updateExecutors);
      updateExecutors = null;
    }
    for (ThreadPoolExecutor executor : dead) {
      try {
        // The result of each 30-second wait is not checked, so true is returned even if a pool is
        // still running; only an interrupt of this thread yields false, after the interrupt flag
        // is restored.
        executor.awaitTermination(30L, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        log.warn("waiting termination was interrupted");
        Thread.currentThread().interrupt();
        return false;
      }
    }
    log.debug("chops shutdown completed");
    return true;
  }

  @Override
  public synchronized ImmutableSet<ChopsDlcKey> startUninstall(
          DiscoveryResult discoveryResult, Collection<ChopsDlcKey> keys, UninstallCallback callback) {
    // Uninstall phases share the update pool, so they run alongside and queue behind updates.
    secureUpdateExecutors();
    ArrayList<UninstallPhase> phases = new ArrayList<>();
    TreeSet<ChopsDlcKey> all = new TreeSet<>();
    TreeSet<ChopsDlcKey> roots = new TreeSet<>();

    // A key is skipped only when an earlier key's chain already contains it, so key order decides
    // which keys start phases.
    for (ChopsDlcKey key : keys) {
      if (all.contains(key)) {
        log.info("Skipping dlc that was specified for uninstall, but is redundant (dlc chain maybe?): {}", key);
        continue;
      }
      ImmutableList<ChopsDlcKey> installed = discoveryResult.getDlcChain(key);
      // The first key of each chain is returned to the caller as a root.
      roots.add(installed.get(0));
      UninstallPhase phase = new UninstallPhase(discoveryResult, installed, callback, filestorePath);
      // One failed initialization aborts the whole call before any lock is taken, returning an
      // empty set and discarding the phases built so far.
      if (!phase.synchronousInitialization()) {
        log.warn("synchronous initialization failed, refusing to run uninstall.");
        return ImmutableSet.of();
      }
      phases.add(phase);
      all.addAll(installed);
    }

    // Phases is empty only when keys is empty, since the first key can never be skipped; then no
    // lock is taken, no callback is made and an empty set is returned.
    if (phases.size() == 0) {
      log.warn("No uninstall operations to perform");
    } else {
      // The discovery lock and locks for every key in all chains are requested together; if this
      // fails nothing is submitted and an empty set is returned.
      if (!LockingUtil.globalChopsLockCheckNotLockedAndLock(
              LockingUtil.DISCOVERY, LockingUtil.getLocksForDlcKeys(all))) {
        log.warn("Locking failed, refusing to run uninstall.");
        return ImmutableSet.of();
      }
      // The manifest reported is that of the smallest key in the sorted set, not necessarily the
      // first key given.
      callback.onStateChange(discoveryResult.getManifest(all.iterator().next()), UninstallCallback.UninstallState.UNINSTALL_ABOUT_TO_START);

      for (Runnable phase : phases) {
        updateExecutors.submit(phase);
      }
    }
    return ImmutableSet.copyOf(roots);
  }

  @Override
  public synchronized ImmutableSet<ChopsDlcKey> startUpdate(
          DiscoveryResult discoveryResult, Collection<ChopsDlcKey> keys, UpdateCallback callback) {
    // Integrity checking is off unless the four-argument form is called.
    return startUpdate(discoveryResult, keys, callback, false);
  }

  @Override
  public synchronized ImmutableSet<ChopsDlcKey> startUpdate(
          DiscoveryResult discoveryResult, Collection<ChopsDlcKey> keys, UpdateCallback callback, boolean checkIntegrity) {
    secureUpdateExecutors();
    ArrayList<Runnable> phases = new ArrayList<>();
    TreeSet<ChopsDlcKey> all = new TreeSet<>();
    TreeSet<ChopsDlcKey> roots = new TreeSet<>();
    // Stays null until the first non-skipped key, then keeps that key; it selects the manifest
    // reported in the start callback.
    ChopsDlcKey versionSet = null;

    for (ChopsDlcKey key : keys) {
      if (all.contains(key)) {
        log.info("Skipping dlc that was specified for update, but is redundant (dlc chain maybe?): {}", key);
        continue;
      }
      ImmutableList<ChopsDlcKey> available = discoveryResult.getDlcChain(key);
      roots.add(available.get(0));

      // the manifest reported at start is that of the first dlc queued
      ChopsDlcKey versionKey = key;
      if (versionSet != null) {
        versionKey = versionSet;
      }
      // Sideloaded chains need no synchronous initialization, while repository chains must pass it
      // or the whole call returns an empty set with nothing locked or submitted.
      if (discoveryResult.isSideloadable(available)) {
        log.info("installing as sideloaded: {}", available);
        phases.add(new SideLoadingUpdatePhase(
                new FileSystemUpdateStateService(filestorePath, sideloadPath, jsonService, chunkHashService),
                callback, available, discoveryResult));
        all.addAll(available);
        versionSet = versionKey;
      } else {
        log.info("installing from repository: {}", available);
        UpdatePhase updatePhase = new UpdatePhase(
                environment,
                serviceConfig,
                new FileSystemUpdateStateService(filestorePath, sideloadPath, jsonService, chunkHashService),
                manifestFetcherService,
                chunkHashService,
                callback,
                available,
                discoveryResult,
                checkIntegrity);
        if (!updatePhase.synchronousInitialization()) {
          log.warn("synchronous initialization failed, refusing to run update.");
          return ImmutableSet.of();
        }
        all.addAll(available);
        phases.add(updatePhase);
        versionSet = versionKey;
      }
    }

    if (phases.size() == 0) {
      log.warn("No update operations to perform");
    } else {
      if (!LockingUtil.globalChopsLockCheckNotLockedAndLock(
              LockingUtil.DISCOVERY, LockingUtil.getLocksForDlcKeys(all))) {
        log.warn("Locking failed, refusing to run update.");
        return ImmutableSet.of();
      }
      callback.onStateChange(discoveryResult.getManifest(versionSet), UpdateCallback.UpdateState.UPDATE_ABOUT_TO_START);
      // Phases are submitted in key order, but with up to five pool threads several may run at the
      // same time.
      for (Runnable phase : phases) {
        updateExecutors.submit(phase);
      }
    }
    return ImmutableSet.copyOf(roots);
  }

  /**
   * Called only from synchronized methods, so two callers cannot build two pools at once.
   */
  private void secureUpdateExecutors() {
    if (updateExecutors == null || updateExecutors.isShutdown()) {
      updateExecutors = createThreadPool();
    }
  }
}
