/*
 * Keeps one ProductState in step with Chops install activity. The constructor loads the DLC
 * definitions for the product version, builds a DlcInstallState for each DLC not excluded by
 * ignoredTests, and notifies the listener. Each Chops transition, arriving through the inner
 * listener, first overwrites the overall status and each known DLC's state, error and progress and
 * records working states per DLC, then fires the listener hooks it matches. Readers get the live
 * ProductState or a JSON string cached until the next transition.
 */
package com.nornetec.booga.productstate;

import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.productdb.DlcDefinition;
import com.nornetec.arielle.productdb.DlcProvidedBenchmarkTest;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.chops.clientmodel.ChopsStateListener;
import com.nornetec.chops.clientmodel.ChopsTransition;
import com.nornetec.chops.clientmodel.DlcCommand;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.chops.uimodel.ChopsUiConstants;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As Booga runs, listen to Chops state changes and accumulate them into the ProductState object.
 */
public class ProductStateService {
  private static final Logger log = LoggerFactory.getLogger(ProductStateService.class);

  /**
   * Handed out by getChopsListener for registration with Chops; as an inner class, its transitions
   * update this service.
   */
  private final ChopsStateListener chopsListener = new ChopsListener();

  private final ProductState productState = new ProductState();

  // Shove the completed ProductState json here so that only one client will
  // need to do the conversion
  private String cachedProductStateJson;

  private final ProductStateListener productStateListener;
  private final ProductVersionKey productVersionKey;
  /**
   * Every DLC definition for the product version, including those left out of the product state by
   * ignoredTests.
   */
  private final ImmutableList<DlcDefinition> dlcDefinitions;

  // Working states seen for each DLC since work on it last started.
  // Keeping this around allows us to see everything that was done
  // during this install / update process.
  private final HashMap<ChopsDlcToProductBindingKey, ArrayList<InstallState>> previousWorkingStates
          = new HashMap<>();

  public ProductStateService(ProductStateListener productStateListener,
                             ProductVersionKey productVersionKey,
                             ImmutableList<BenchmarkTestFamily> ignoredTests) {
    this.productStateListener = productStateListener;
    this.productVersionKey = productVersionKey;
    ClasspathBenchmarkTestDefRepository repo = new ClasspathBenchmarkTestDefRepository();
    // Must follow the assignment of productVersionKey, which it reads through
    // getProductVersionKey.
    this.dlcDefinitions = repo.findDlcDefinitions(getProductVersionKey());
    // Assigned before buildDlcInstallStates reads it; being static, it is shared by every instance
    // and the latest constructor call sets it.
    ProductStateService.ignoredTests = ignoredTests;
    productState.setDlcInstallStates(buildDlcInstallStates(dlcDefinitions));
    // Lets listeners see the initial state before any transition arrives.
    this.productStateListener.onModelChange();
  }

  public ProductStateService(ProductStateListener productStateListener,
                             ProductVersionKey productVersionKey) {
    this(productStateListener, productVersionKey, ImmutableList.of());
  }

  private class ChopsListener implements ChopsStateListener {
    @Override
    public void onTransition(ChopsTransition transition) {
      // State is updated first so hooks that read the product state see this transition's effects.
      updateToProductState(transition);
      translateToProductStateListener(transition);
    }
  }

  /**
   * onModelChange fires on every transition; each other hook fires only when the transition
   * matches, and several can fire together.
   */
  private void translateToProductStateListener(ChopsTransition transition) {
    productStateListener.onModelChange();
    if (transition.isStopIdle()) {
      productStateListener.forcePowersaveOffHook();
    }
    if (transition.isStartIdle()) {
      productStateListener.forcePowersaveOnHook();
    }
    if (transition.isStopWorkingOnDlcs(getTestContainingDlcs())) {
      productStateListener.onUpdateCallbackCompletedHook();
    }
    if (transition.isWorkingOnDlcs(getTestContainingDlcs())) {
      productStateListener.onUpdatingBenchmarkTestHook(transition.getProgress());
    }
    if (transition.isStopWorkOnDlc(ChopsUiConstants.DLC_DATA_KEY_DIBBS_DEVICELIST)) {
      productStateListener.onUpdateDeviceListHook();
    }
  }

  /**
   * Synchronized with getProductStateAsJson so it never serializes a half-applied transition.
   */
  synchronized void updateToProductState(ChopsTransition transition) {
    // Overwrite the overall install state and progress
    productState.setChopsStatus(new ChopsStatus(transition.getOverallState(), transition.getProgress()));
    updatePreviousWorkingStateMap(transition);
    // Only DLCs already in the product state are updated; keys Chops reports without an entry here
    // are not added.
    for (DlcInstallState dlcInstallState : productState.getDlcInstallStates()) {

      ChopsDlcToProductBindingKey key = dlcInstallState.getChopsDlcToProductBindingKey();
      String dlcError = transition.getDlcError(key);
      // An empty error string means there is no error.
      ImmutableSet<String> error = dlcError.equals("")
              ? ImmutableSet.of() : ImmutableSet.of(dlcError);

      DlcInstallState updatedDlcInstallState = dlcInstallState.copyWith(
              transition.getDlcInstallState(key),
              error,
              transition.getDlcProgress(key)
      );

      productState.replaceDlcStateFor(updatedDlcInstallState);
    }

    // product state has changed, clear the json cache if necessary.
    invalidateCachedProductStateJson();
  }

  private synchronized void invalidateCachedProductStateJson() {
    cachedProductStateJson = null;
  }

  /**
   * For each DLC in the transition, keeps the working states seen since its work last started: the
   * list is created on first sight, cleared on a start transition, and appended to while the state
   * is working, so after a start its first entry is that start's state if it is working.
   */
  private synchronized void updatePreviousWorkingStateMap(ChopsTransition transition) {
    for (Map.Entry<ChopsDlcToProductBindingKey, InstallState> entry
              : transition.getDlcInstallStateMap().entrySet()) {
      ChopsDlcToProductBindingKey key = entry.getKey();
      InstallState status = entry.getValue();
      ArrayList<InstallState> state = previousWorkingStates.get(key);
      if (state == null) {
        state = new ArrayList<>();
        previousWorkingStates.put(key, state);
      }
      if (transition.isStartWorkingOnDlc(key)) {
        state.clear();
      }
      if (status.isWorking()) {
        state.add(status);
      }
    }
  }

  public synchronized ChopsStateListener getChopsListener() {
    return chopsListener;
  }

  /**
   * Returns the same instance that transitions mutate, not a snapshot.
   */
  public synchronized ProductState getProductState() {
    return productState;
  }

  /**
   * Serializes at most once per change; updateToProductState clears the cache so the next call
   * rebuilds it.
   */
  public synchronized String getProductStateAsJson() {
    if (cachedProductStateJson == null) {
      cachedProductStateJson = JsonUtil.serializeObjectToPrettyJsonString(getProductState());
    }
    return cachedProductStateJson;
  }

  private static ImmutableList<BenchmarkTestFamily> ignoredTests = null;

  /**
   * Skips a whole DLC when even one provided test's family is in ignoredTests. Example: a DLC
   * providing families A and B with ignoredTests [B] is left out; with ignoredTests null, none is
   * skipped.
   */
  public static ImmutableList<DlcInstallState> buildDlcInstallStates(
          final ImmutableList<DlcDefinition> dlcDefinitions) {
    ImmutableList.Builder<DlcInstallState> builder = ImmutableList.builder();
    for (DlcDefinition dlcDefinition : dlcDefinitions) {
      boolean ignored = false;
      ImmutableList.Builder<BenchmarkTestState> benchmarkTestStates = ImmutableList.builder();

      for (DlcProvidedBenchmarkTest testGroup : dlcDefinition.getProvidedBenchmarkTests()) {
        benchmarkTestStates.add(new BenchmarkTestState(testGroup));
        if (ignoredTests != null
                && ignoredTests.contains(testGroup.getBenchmarkTest().getBenchmarkTestFamily())) {
          ignored = true;
        }
      }

      if (!ignored) {
        ImmutableList<BenchmarkTestState> testStates = benchmarkTestStates.build();
        builder.add(new DlcInstallState(dlcDefinition, testStates));
      }
    }
    return builder.build();
  }

  public ProductVersionKey getProductVersionKey() {
    return productVersionKey;
  }

  /**
   * Walks the history from the last start, so it returns the earliest working state's known
   * command; with no history or only unknown commands it falls back to INSTALL.
   */
  public synchronized DlcCommand getPreviousCommand(ChopsDlcToProductBindingKey key) {
    if (previousWorkingStates.containsKey(key)) {
      for (InstallState status : previousWorkingStates.get(key)) {
        DlcCommand command = status.getCorrespondingCommand();
        if (!command.isUnknown()) {
          return command;
        }
      }
    }
    return DlcCommand.INSTALL;
  }

  /**
   * Rebuilt on each call from the full definition list, so DLCs dropped by ignoredTests still
   * count.
   */
  public synchronized ImmutableList<ChopsDlcToProductBindingKey> getTestContainingDlcs() {
    ImmutableList.Builder<ChopsDlcToProductBindingKey> builder = new ImmutableList.Builder<>();
    for (DlcDefinition dlcDefinition : dlcDefinitions) {
      if (dlcDefinition.getProvidedBenchmarkTests().size() > 0) {
        builder.add(new ChopsDlcToProductBindingKey(dlcDefinition.getDlcName()));
      }
    }
    return builder.build();
  }
}
