/*
 * Keeps the UI's view of each benchmark's downloadable content (DLC) in a shared ProductStateDto
 * and drives a ChopsClient to discover, install, update and uninstall that content. UI calls such
 * as install, update, uninstall and retry check the benchmark's current DlcState, change it, then
 * start a client operation. The client reports back through the three inner callback classes,
 * which move each benchmark through its states and notify the ChopsUiModelListener. A discovery
 * must finish first, because its stored DiscoveryResult and each benchmark's update target are
 * what later installs and updates use. One counter, shared by discovery and update callbacks,
 * decides when to switch power saving off and back on.
 */
package com.nornetec.chops.uimodel;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.FormatUtil;
import com.nornetec.chops.client.ChopsClient;
import com.nornetec.chops.client.DiscoveryCallback;
import com.nornetec.chops.client.DiscoveryCallbackAdapter;
import com.nornetec.chops.client.UninstallCallback;
import com.nornetec.chops.client.UninstallCallbackAdapter;
import com.nornetec.chops.client.UpdateCallback;
import com.nornetec.chops.client.UpdateCallbackAdapter;
import com.nornetec.chops.client.impl.ChopsClientImpl;
import com.nornetec.chops.client.impl.DiscoveryResult;
import com.nornetec.chops.client.impl.LockingUtil;
import com.nornetec.chops.client.impl.UpdateInfo;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.uimodel.dto.BenchmarkDto;
import com.nornetec.chops.uimodel.dto.BenchmarkTestDto;
import com.nornetec.chops.uimodel.dto.ProductStateDto;
import com.nornetec.chops.util.ManifestUtil;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsProductManifestKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of ChopsUiModel.
 * Saves the state of the benchmark and logs the progress of updates and search.
 * It also uses ChopsClient and give the user an interface on which they can initiate the update process.
 */
public class ChopsUiModelImpl implements ChopsUiModel {
  private static final Logger log = LoggerFactory.getLogger(ChopsUiModelImpl.class);
  /**
   * Benchmarks with these DLC names are started automatically once discovery finds them new or
   * outdated and they can be fetched, even if they are not sideloadable.
   */
  private static final ImmutableList<String> AUTO_INSTALL_DLC_NAMES = ImmutableList.of("dibbs-devicelist", "dibbs-deviceimages");

  /**
   * Reference count of running discoveries and updates, shared by both callback classes: the first
   * increment calls forcePowersaveOffHook and the decrement back to 0 calls forcePowersaveOnHook.
   * For example, discovery starts (1, off), an update starts analysing (2), discovery completes
   * (1), the update completes (0, on).
   */
  private final AtomicInteger counter = new AtomicInteger(0);
  private final ChopsUiModelListener chopsUiModelListener;
  private final ProductStateDto productStateDto;
  private final ChopsClient chopsClient;
  /**
   * Maps each DLC name to the tests it offers; its keys set which BenchmarkDto objects exist.
   */
  private final ImmutableMap<String, ImmutableList<BenchmarkTestDto>> benchmarks;
  private final boolean allowNetUsage;
  private final ChopsProductManifestKey currentProductVersionChopsKey;
  /**
   * Stays null until onBenchmarkUpdated is called; setDlcState checks for null before using it.
   */
  private ProductStateDto.TestUpdateListener testBenchmarkListener;

  /**
   * @param listener callback for this model
   * @param chopsEnvironment the chops environment to use for this app
   * @param product the product that this instance of model is running
   * @param version the product version that this instance of model is running
   * @param installDir the dir where products have been/will be installed
   * @param sideloadDir the dir where files are cached files before sideloading
   * @param initMap the map from dlc name
   *                to a list of presets that the benchmark is capable of running
   * @param allowNetUsage allows usage of net for download
   * @param supportsOpengl3  If the device support GLES 3.0
   */
  public ChopsUiModelImpl(ChopsUiModelListener listener,
                   ChopsEnvironment chopsEnvironment,
                   Product product, Version version, File installDir, File sideloadDir,
                   ImmutableMap<String, ImmutableList<BenchmarkTestDto>> initMap,
                   boolean allowNetUsage, boolean supportsOpengl3) {
    this.chopsUiModelListener = listener;
    this.currentProductVersionChopsKey = new ChopsProductManifestKey(product, version);
    this.chopsClient = new ChopsClientImpl(chopsEnvironment, currentProductVersionChopsKey, installDir, sideloadDir, 30, TimeUnit.SECONDS);
    this.benchmarks = initMap;
    this.allowNetUsage = allowNetUsage;
    this.productStateDto = new ProductStateDto(supportsOpengl3);
    // Must run after the benchmarks field is assigned, since getDefaultBenchmarkDtos iterates that
    // field.
    productStateDto.setBenchmarks(getDefaultBenchmarkDtos(initMap));
  }

  public ChopsClient getChopsClient() {
    return chopsClient;
  }

  /**
   * Builds one BenchmarkDto per DLC name, each starting as NOT_AVAILABLE until a discovery
   * reclassifies it.
   */
  private ImmutableList<BenchmarkDto> getDefaultBenchmarkDtos(ImmutableMap<String, ImmutableList<BenchmarkTestDto>> defaultBenchmarkList) {
    List<BenchmarkDto> benchmarkDtos = new ArrayList<>();
    // Iterates the benchmarks field, not the parameter; both hold the same map when called from
    // the constructor.
    for (String benchmarkName : benchmarks.keySet()) {
      BenchmarkDto.DlcState dlcState = BenchmarkDto.DlcState.NOT_AVAILABLE;
      boolean beta = "arkan-android-data".equals(benchmarkName);
      final ImmutableList<BenchmarkTestDto> tests = ImmutableList.copyOf(defaultBenchmarkList.get(benchmarkName));
      // The hidden flag is taken from the first test only, and an empty test list gives false.
      boolean hidden = tests.size() > 0 ? tests.get(0).isHidden() : false;
      benchmarkDtos.add(new BenchmarkDto(benchmarkName, beta, dlcState, tests, hidden));
    }
    return ImmutableList.copyOf(benchmarkDtos);
  }

  @Override
  public void install(final String dlcName) {
    install(dlcName, false);
  }

  /**
   * forceIntegrityCheck is passed on to the client; retry sets it to true.
   */
  public void install(final String dlcName, boolean forceIntegrityCheck) {
    log.info("installing: {}", dlcName);
    final BenchmarkDto dto = productStateDto.findBenchmarkWithDlcName(dlcName);
    dto.setLastOperation(BenchmarkDto.DlcOperation.INSTALL);
    log.info("state: {}", dto.getDlcState());
    // Nothing has been discovered for this benchmark yet, so a discovery is started instead of an
    // install; its analysis then sets the state, and for auto-install names it may start the
    // install itself.
    if (dto.getDlcState() == BenchmarkDto.DlcState.NOT_AVAILABLE) {
      updateProductState();
    } else
      runInstallOrUpdateIf(dto, forceIntegrityCheck, BenchmarkDto.DlcState.INSTALLING, BenchmarkDto.DlcState.INSTALL_AVAILABLE, BenchmarkDto.DlcState.ERROR);
  }

  /**
   * Starts an update only if the benchmark's current state is one of the allowed states, and sets
   * targetState before calling the client so the UI shows progress at once. The client gets the
   * DiscoveryResult stored by the last analysis and the keys of dto.getUpdateTo(), both set in
   * onUpdateAnalysisCompleted. Otherwise the benchmark is put in ERROR with DOWNLOAD_FAILED as its
   * error text.
   */
  private void runInstallOrUpdateIf(BenchmarkDto dto, boolean forceIntegrityCheck, BenchmarkDto.DlcState targetState, BenchmarkDto.DlcState... states) {
    if (Arrays.asList(states).contains(dto.getDlcState())) {
      setDlcState(dto, targetState);
      chopsClient.startUpdate(
          productStateDto.getDiscoveryResult(),
          ManifestUtil.getKeys(dto.getUpdateTo()), new UpdateCallbackImpl(),
          forceIntegrityCheck);
    } else {
      log.warn("Ui wanted to install something that was not installable {}", dto.getDlcName());
      setDlcState(dto, BenchmarkDto.DlcState.ERROR);
      dto.setError(UpdateCallback.DownloadProblem.DOWNLOAD_FAILED.toString()); // Internal error
    }
  }

  /**
   * Sets the state and notifies the test listener, if one is registered. Some callbacks call
   * dto.setDlcState directly, which skips this notification.
   */
  private void setDlcState(BenchmarkDto dto, BenchmarkDto.DlcState state) {
    dto.setDlcState(state);
    if (testBenchmarkListener != null) testBenchmarkListener.onUpdate();
  }

  @Override
  public void update(final String dlcName) {
    update(dlcName, false);
  }

  public void update(final String dlcName, boolean forceIntegrityCheck) {
    log.info("updating {}", dlcName);
    final BenchmarkDto dto = productStateDto.findBenchmarkWithDlcName(dlcName);
    dto.setLastOperation(BenchmarkDto.DlcOperation.UPDATE);
    // Unlike install, an update is also allowed from UPDATE_REQUIRED, and a NOT_AVAILABLE
    // benchmark goes straight to ERROR rather than starting a discovery.
    runInstallOrUpdateIf(dto, forceIntegrityCheck, BenchmarkDto.DlcState.UPDATING, BenchmarkDto.DlcState.INSTALL_AVAILABLE, BenchmarkDto.DlcState.UPDATE_REQUIRED, BenchmarkDto.DlcState.ERROR);
  }

  @Override
  public void uninstall(final String dlcName) {
    log.info("uninstalling {}", dlcName);
    final BenchmarkDto dto = productStateDto.findBenchmarkWithDlcName(dlcName);
    dto.setLastOperation(BenchmarkDto.DlcOperation.UNINSTALL);
    // Only an installed manifest gives the keys to remove, so without one the call goes to ERROR.
    if (dto.getInstalledManifest() != null) {
      setDlcState(dto, BenchmarkDto.DlcState.UNINSTALLING);
      chopsClient.startUninstall(
          productStateDto.getDiscoveryResult(),
          ManifestUtil.getKeys(dto.getInstalledManifest()), new UninstallCallbackImpl());
    } else {
      log.warn("Ui wanted to uninstall something that was not installable {}", dto.getDlcName());
      setDlcState(dto, BenchmarkDto.DlcState.ERROR);
      dto.setError(UpdateCallback.DownloadProblem.DOWNLOAD_FAILED.toString()); // Internal error
    }
  }

  @Override
  public void pause(final String dlcName) {
    throw new RuntimeException("Not implemented!");
  }

  @Override
  @Deprecated// shutdowns the whole client so shouldn't be used
  public void cancel(final String dlcName) {
    cancel();
  }

  @Override
  public void cancel() {
    chopsClient.shutdown();
  }

  @Override
  public void retry(String dlcName) {
    // Prefer the last operation of the requested benchmark if it is in error state
    BenchmarkDto specificBenchmark = null;
    // Only a benchmark in ERROR with the requested dlc name is used.
    for (BenchmarkDto benchmarkDto : productStateDto.getBenchmarks()) {
      if (benchmarkDto.getDlcState() == BenchmarkDto.DlcState.ERROR && dlcName.equals(benchmarkDto.getDlcName())) {
        specificBenchmark = benchmarkDto;
        break;
      }
    }
    // The operation is read from that benchmark, and the retry below is run for dlcName.
    final BenchmarkDto dto = specificBenchmark == null ? productStateDto.findBenchmarkWithDlcName(dlcName) : specificBenchmark;
    // Each branch calls the public operation again, so the state checks run again. install and
    // update force an integrity check on retry, and DISCOVERY starts a new discovery.
    switch (dto.getLastOperation()) {
      case INSTALL:
        log.info("retrying install of {}", dlcName);
        install(dlcName, true);
        break;
      case UPDATE:
        log.info("retrying update of {}", dlcName);
        update(dlcName, true);
        break;
      case UNINSTALL:
        log.info("retrying uninstall of {}", dlcName);
        uninstall(dlcName);
        break;
      case DISCOVERY:
        updateProductState();
        break;
      case NO_OPERATION:
        log.info("benchmark {} was asked to retry, but we do not know what to retry", dlcName);
        break;
    }
  }

  @Override
  public ProductStateDto getProductStateDto() {
    return productStateDto;
  }

  @Override
  public void updateProductState() {
    // If LockingUtil reports any held lock, the call only logs and returns without starting
    // discovery.
    if (LockingUtil.getCurrentLocks().size() > 0) {
      log.info("refusing to run multiple parallel discoveries or discovery during installation {}", LockingUtil.getCurrentLocks());
      return;
    }
    chopsClient.startDiscovery(new ChopsModelDiscoveryCallbackAdapter());
  }

  @Override
  public void updateRecommendedTest(TestAndPresetType recommendedTestAndPreset) {
    // A null argument leaves all flags unchanged. Otherwise each test is flagged only if both its
    // family and its preset match, and every other test is cleared.
    if (recommendedTestAndPreset != null)
      for (BenchmarkDto benchmark : productStateDto.getBenchmarks())
        for (BenchmarkTestDto benchmarkTestDto : benchmark.getTests())
          if (benchmarkTestDto.getBenchmarkTestFamily() == recommendedTestAndPreset.getBenchmarkTestFamily())
            if (benchmarkTestDto.getPreset() == recommendedTestAndPreset.getPreset())
              benchmarkTestDto.setRecommended(true);
            else
              benchmarkTestDto.setRecommended(false);
          else
            benchmarkTestDto.setRecommended(false);
  }

  /**
   * Only one listener is kept; a later call replaces the earlier one.
   */
  public void onBenchmarkUpdated(ProductStateDto.TestUpdateListener updateListener) {
    this.testBenchmarkListener = updateListener;
  }

  /**
   * Receives discovery events from the client and turns them into benchmark states, progress and
   * power-save hooks.
   */
  private class ChopsModelDiscoveryCallbackAdapter extends DiscoveryCallbackAdapter {
    @Override
    public void onInstalledDlcs(ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> results) {
      super.onInstalledDlcs(results);
      // Only benchmarks that findBenchmarksWithDlcKeys returns for the reported keys are marked
      // INSTALLED and given their manifest.
      final ImmutableMap<ChopsDlcKey, BenchmarkDto> benchmarks = productStateDto.findBenchmarksWithDlcKeys(results.keySet());
      for (Map.Entry<ChopsDlcKey,BenchmarkDto> entry : benchmarks.entrySet()) {
        final BenchmarkDto benchmarkDto = entry.getValue();
        setDlcState(benchmarkDto, BenchmarkDto.DlcState.INSTALLED);
        benchmarkDto.setInstalledManifest(results.get(entry.getKey()));
      }
      chopsUiModelListener.onModelChange();
    }

    @Override
    public void onDiscoveryProgress(final int percentage) {
      super.onDiscoveryProgress(percentage);
      productStateDto.updateDiscoveryProgress(percentage);
      chopsUiModelListener.onModelChange();
    }

    @Override
    public void onStateChange(final DiscoveryCallback.DiscoveryState newState) {
      super.onStateChange(newState);
      switch (newState) {
        case DISCOVERY_ABOUT_TO_START:
          // Only the first concurrent operation turns power saving off; see the counter field.
          if (counter.incrementAndGet() == 1)
            chopsUiModelListener.forcePowersaveOffHook();
          break;
        case FAILED:
          // FAILED and COMPLETED both end the discovery, so each one gives back its count.
          if (counter.decrementAndGet() == 0)
            chopsUiModelListener.forcePowersaveOnHook();
          break;
        case COMPLETED:
          if (counter.decrementAndGet() == 0)
            chopsUiModelListener.forcePowersaveOnHook();
          break;
      }
      productStateDto.updateDiscoveryState(newState);
      chopsUiModelListener.onModelChange();
    }

    @Override
    public void onUpdateAnalysisCompleted(DiscoveryResult discoveryResult) {
      super.onUpdateAnalysisCompleted(discoveryResult);
      // Stored so that later install, update and uninstall calls can pass it to the client.
      productStateDto.setDiscoveryResult(discoveryResult);
      final ArrayList<ChopsDlcKey> installAutomatically = new ArrayList<>();
      for (BenchmarkDto benchmarkDto : productStateDto.getBenchmarks()) {
        final BenchmarkDto.DlcState previousState = benchmarkDto.getDlcState();
        BenchmarkDto.DlcState state = previousState;
        final UpdateInfo currentProductUpdateInfo = discoveryResult.getCurrentProductUpdateInfo(benchmarkDto.getChopsDlcToProductBindingKey());
        // Only benchmarks in an idle state are reclassified. Benchmarks in progress keep their
        // state and are only logged.
        boolean idle = BenchmarkDto.DlcState.IDLE_STATES.contains(benchmarkDto.getDlcState());
        boolean offlineOk = currentProductUpdateInfo.isSideloadable();
        // Fetching is possible if the content can be sideloaded or network use is allowed.
        boolean onlineOk = offlineOk || allowNetUsage;
        // For example, "dibbs-devicelist" with allowNetUsage true and nothing sideloadable gives
        // onlineOk true and autoInstall true, so a NEW result makes it INSTALLING and queues it.
        // Another name in the same situation becomes INSTALL_AVAILABLE and waits for the user.
        boolean autoInstall = AUTO_INSTALL_DLC_NAMES.contains(benchmarkDto.getDlcName()) || currentProductUpdateInfo.isSideloadable();
        String error = null;
        if (idle) {
          // Update types not listed here leave the state as it was. A benchmark that stays
          // NOT_AVAILABLE is turned into ERROR below.
          switch (currentProductUpdateInfo.getUpdateType()) {
            case UPDATE:
            case ROLLBACK:
              benchmarkDto.setUpdateTo(discoveryResult.getTargetManifest(currentProductUpdateInfo));
              if (onlineOk) {
                  if (autoInstall) {
                    state = BenchmarkDto.DlcState.UPDATING;
                    installAutomatically.add(currentProductUpdateInfo.getTargetDlcKey());
                  } else {
                    state = BenchmarkDto.DlcState.UPDATE_REQUIRED;

                  }
              } else {
                // Content that cannot be fetched either way is marked NOT_ACCESSIBLE; the check
                // below turns it into ERROR.
                state = BenchmarkDto.DlcState.NOT_AVAILABLE;
                error = "NOT_ACCESSIBLE";
              }
              break;
            case NEW:
              benchmarkDto.setUpdateTo(discoveryResult.getTargetManifest(currentProductUpdateInfo));
              if (onlineOk) {
                if (autoInstall) {
                      state = BenchmarkDto.DlcState.INSTALLING;
                      installAutomatically.add(currentProductUpdateInfo.getTargetDlcKey());
                } else {
                  state = BenchmarkDto.DlcState.INSTALL_AVAILABLE;
                }
              } else {
                state = BenchmarkDto.DlcState.NOT_AVAILABLE;
                error = "NOT_ACCESSIBLE";
              }
              break;
          }
          // A dlc that is still not available after the analysis is reported as an error, a discovery error unless another cause is known
          if (state == BenchmarkDto.DlcState.NOT_AVAILABLE) {
            state = BenchmarkDto.DlcState.ERROR;
            if (error == null)
              error = "DISCOVERY_FAILED";
          }
          // Every idle benchmark, successful ones too, records DISCOVERY, so a later retry on any
          // of them runs a discovery again.
          benchmarkDto.setLastOperation(BenchmarkDto.DlcOperation.DISCOVERY);
          setDlcState(benchmarkDto, state);
          // With no new error, any earlier error text on the dto is left in place.
          if (error != null) {
            benchmarkDto.setError(error);
          }
        }
        log.info("Based on discovery result: dlc {} state {} -> {}, error:{}, onlineOk:{}, offline:{}, autoInstall:{}, updateInfo: {}",
            benchmarkDto.getDlcName(),
            previousState,
            state, error, allowNetUsage, offlineOk, autoInstall, currentProductUpdateInfo);
      }
      // The UI sees the INSTALLING or UPDATING states before the automatic updates are started.
      chopsUiModelListener.onModelChange();
      log.info("Starting autoupdates for: {}", Joiner.on(", ").join(installAutomatically));
      // Automatic installation
      for (ChopsDlcKey dlcName : installAutomatically) {
        try {
          chopsClient.startUpdate(discoveryResult, ImmutableList.of(dlcName), new UpdateCallbackImpl());
        } catch (Exception e) {
          log.error("Starting autoupdate failed for " + dlcName, e);
        }
      }
    }

    @Override
    public void onFailed() {
      super.onFailed();
      for (BenchmarkDto benchmarkDto : productStateDto.getBenchmarks()) {
        if (benchmarkDto.getDlcState() == BenchmarkDto.DlcState.NOT_AVAILABLE) {
          benchmarkDto.setLastOperation(BenchmarkDto.DlcOperation.DISCOVERY);
          setDlcState(benchmarkDto, BenchmarkDto.DlcState.ERROR);
          benchmarkDto.setError("DISCOVERY_FAILED");
        }
      }
      chopsUiModelListener.onModelChange();
    }
  }

  /**
   * Maps client update events onto the BenchmarkDto that matches the reported manifest and pairs
   * each update's power-save count.
   */
  private class UpdateCallbackImpl extends UpdateCallbackAdapter {
    @Override
    public void onUpdateProgress(final ChopsDlcManifest<DisembodiedChunk> manifest, final int percentCompleted, final double estimatedTimeRemaining, final double currentSpeedInBytesPerSecond) {
      super.onUpdateProgress(manifest, percentCompleted, estimatedTimeRemaining, currentSpeedInBytesPerSecond);
      // Progress for a manifest with no matching benchmark is ignored.
      final BenchmarkDto benchmarkDto = productStateDto.findBenchmarkWithManifest(manifest);
      if (benchmarkDto != null) {
        // The cast truncates, so 12.9 seconds shows as 12.
        benchmarkDto.setEstimate((int) estimatedTimeRemaining);
        benchmarkDto.setProgress(percentCompleted);
        // Converts bytes per second to mebibytes per second (2,621,440 B/s gives 2.5), formats it
        // with FormatUtil.to1DecimalString and parses it back into a Double.
        benchmarkDto.setCurrentSpeed(Double.valueOf(FormatUtil.to1DecimalString(currentSpeedInBytesPerSecond / 1024.0 / 1024.0)));
        // This hook is called on every progress report, not only at the end of the download.
        chopsUiModelListener.onUpdateCallbackDownloadCompletedHook(benchmarkDto);
        chopsUiModelListener.onModelChange();
      }
    }

    @Override
    public void onStateChange(final ChopsDlcManifest<DisembodiedChunk> dlc, final UpdateCallback.UpdateState newState) {
      super.onStateChange(dlc, newState);
      log.info("[counter-debug] before onStateChange: dlc {}, state {}, counter {}", dlc.getDlcName(), newState, counter.get());
      // Events for manifests that match no benchmark return early, so they neither change the
      // counter nor notify the UI.
      final BenchmarkDto dto = productStateDto.findBenchmarkWithManifest(dlc);
      if (dto == null) {
        log.info("[counter-debug] no such benchmark {}", dlc.getDlcName());
        return;
      }
      // States here are set with dto.setDlcState directly, so the test listener is not notified;
      // onModelChange after the switch is the only notification. REMOVING_OLD_FILES and
      // DOWNLOADING_AND_UPDATING show as INSTALLING and the earlier steps as UPDATING, whether the
      // request was an install or an update.
      switch (newState) {
        case ANALYZING_INSTALLATION:
          // An update holds the power-save count from here until COMPLETED, CANCELLED or UPDATE_NOT_POSSIBLE.
          if (counter.incrementAndGet() == 1)
            chopsUiModelListener.forcePowersaveOffHook();
          // fall through
        case UPDATE_ABOUT_TO_START:
        case WAITING_TO_START_UPDATE:
        case ANALYZING_UPDATE_JOBS:
        case UPDATING:
          dto.setDlcState(BenchmarkDto.DlcState.UPDATING);
          break;
        case REMOVING_OLD_FILES:
        case DOWNLOADING_AND_UPDATING:
          dto.setDlcState(BenchmarkDto.DlcState.INSTALLING);
          break;
        case CANCELLED:
          // A cancelled run falls back to INSTALLED if some version is still installed, and to
          // INSTALL_AVAILABLE if none is.
          dto.setDlcState(dto.getInstalledManifest() == null ?
              BenchmarkDto.DlcState.INSTALL_AVAILABLE : BenchmarkDto.DlcState.INSTALLED);
          if (counter.decrementAndGet() == 0)
            chopsUiModelListener.forcePowersaveOnHook();
          break;
        case COMPLETED:
          chopsUiModelListener.onUpdateCallbackCompletedHook();
          // These are the same names as AUTO_INSTALL_DLC_NAMES.
          if (dlc.getDlcName().equals("dibbs-devicelist") || dlc.getDlcName().equals("dibbs-deviceimages")) {
            chopsUiModelListener.onUpdateDeviceListHook();
          }
          dto.setInstalledManifest(dlc);
          // Clearing the target leaves a later update call with no keys to fetch until the next
          // discovery sets one.
          dto.setUpdateTo(ImmutableList.<ChopsDlcManifest<DisembodiedChunk>>of());
          dto.setDlcState(BenchmarkDto.DlcState.INSTALLED);
          dto.setProgress(0);
          dto.setEstimate(0);
          if (counter.decrementAndGet() == 0)
            chopsUiModelListener.forcePowersaveOnHook();
          break;
        case UPDATE_NOT_POSSIBLE:
          dto.setDlcState(BenchmarkDto.DlcState.ERROR);
          if (counter.decrementAndGet() == 0)
            chopsUiModelListener.forcePowersaveOnHook();
          break;
      }
      chopsUiModelListener.onModelChange();
      log.info("[counter-debug] after onStateChange: dlc {}, state {}, counter {}", dlc.getDlcName(), newState, counter.get());
    }

    @Override
    public void onUpdateFailed(final ChopsDlcManifest<DisembodiedChunk> manifest, final Throwable t) {
      // Only forwards to the adapter, so the benchmark's state and error are not changed here.
      super.onUpdateFailed(manifest, t);
    }
  }

  /**
   * Maps client uninstall events onto the benchmark that matches the manifest.
   */
  private class UninstallCallbackImpl extends UninstallCallbackAdapter {
    @Override
    public void onStateChange(ChopsDlcManifest<DisembodiedChunk> manifest, UninstallCallback.UninstallState newState) {
      super.onStateChange(manifest, newState);
      final BenchmarkDto benchmarkDto = productStateDto.findBenchmarkWithManifest(manifest);
      if (benchmarkDto != null) {
        switch (newState) {
          case ANALYZING_INSTALLATION:
          case UNINSTALL_ABOUT_TO_START:
            benchmarkDto.setDlcState(BenchmarkDto.DlcState.UNINSTALLING);
            break;
          case FAILED:
          case PREMATURE_EXIT:
            benchmarkDto.setDlcState(BenchmarkDto.DlcState.ERROR);
            break;
          case COMPLETED:
            // The benchmark goes back to NOT_AVAILABLE, and the discovery started below
            // reclassifies it, for example as INSTALL_AVAILABLE. If a lock is still held,
            // updateProductState returns without starting that discovery.
            benchmarkDto.setDlcState(BenchmarkDto.DlcState.NOT_AVAILABLE);
            benchmarkDto.setInstalledManifest(null);
            benchmarkDto.setProgress(0);
            benchmarkDto.setEstimate(0);
            updateProductState(); // Start discovery
            break;
        }
        chopsUiModelListener.onModelChange();
      }
    }

    @Override
    public void onError(ChopsDlcManifest<DisembodiedChunk> dlcManifest, String fileInDlc, int retriesDone, int retriesLeft, UninstallCallback.UninstallError error) {
      super.onError(dlcManifest, fileInDlc, retriesDone, retriesLeft, error);
      final BenchmarkDto benchmarkDto = productStateDto.findBenchmarkWithManifest(dlcManifest);
      if (benchmarkDto != null) {
        // Only the error text is stored. The state changes only through onStateChange, for example
        // on FAILED.
        benchmarkDto.setError(error.toString());
      }
    }
  }
}
