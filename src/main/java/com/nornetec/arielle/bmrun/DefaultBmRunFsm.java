/*
 * Moves a run through its states according to the events it receives. A state that waits on
 * something outside (a refresh of system info, the polling timer, a workload result, cleanup)
 * stays put until an event or flag shows it. The other states move on at once when the driver
 * sends STATE_ENTERED. The shared BatteryTestHelper is updated in order: start() at
 * BEFORE_FIRST_WORKLOAD, update() after each good workload result, and addResults() just before
 * finalizing. START_WORKLOAD, INSTALL_DLC and DLC_NOT_INSTALLED keep the base handlers, so this
 * FSM leaves those states unchanged.
 */
package com.nornetec.arielle.bmrun;

import static com.nornetec.arielle.model.BmRunExecutionFsmState.BEFORE_FIRST_WORKLOAD;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.BENCHMARK_COMPLETED;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.CLOSE_BATTERY_WAIT_DIALOG;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.FINALIZE_BENCHMARK_RESULT;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.INITIALIZE_BENCHMARK;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.START_WORKLOAD;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_BATTERY_CHARGING;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_BENCHMARK_PRECONDITIONS;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_NOT_ENOUGH_BATTERY;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_PREVIOUS_WORKLOAD_CLEANUP;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_PROGRESS_SCREEN;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_SERVICES_AFTER_WORKLOAD;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WILL_RUN_NEXT_WORKLOAD;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WORKLOAD_ERROR;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WORKLOAD_RESULT_AVAILABLE;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.BenchmarkRunError;
import com.nornetec.arielle.model.BmRunExecutionState;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.systeminfo.SystemInfo;

/**
 * The platform independent course of a run: wait for the preconditions (and, in a battery run,
 * for enough charge with the charger out), run the workloads in order, end on the first workload
 * error or run error, and in a battery run repeat the workloads until the stop level is reached.
 */
public class DefaultBmRunFsm extends AbstractBmRunFsm {
  private final BatteryTestHelper batteryTestHelper;

  public DefaultBmRunFsm(BatteryTestHelper batteryTestHelper) {
    this.batteryTestHelper = batteryTestHelper;
  }

  private static boolean hasRunErrors(BmRunFsmEvent event) {
    return !event.getRunErrors().isEmpty();
  }

  /**
   * Builds the next state from the state the event captured, so each result is relative to the
   * state the step began in.
   */
  private static BmRunExecutionState to(BmRunFsmEvent event, com.nornetec.arielle.model.BmRunExecutionFsmState state) {
    return event.getExecutionState().stateTransition(state);
  }

  @Override
  protected BmRunExecutionState stateNotStarted(BmRunFsmEvent event) {
    // Only an activity resume starts the run. The driver's STATE_ENTERED events then carry it
    // through INITIALIZE_BENCHMARK within the same processEvent call.
    return event.getType() == BmRunFsmEventType.BM_RUN_ACTIVITY_RESUME ? to(event, INITIALIZE_BENCHMARK)
        : event.getExecutionState();
  }

  @Override
  protected BmRunExecutionState stateInitializeBenchmark(BmRunFsmEvent event) {
    return to(event, WAIT_BENCHMARK_PRECONDITIONS);
  }

  @Override
  protected BmRunExecutionState stateWaitBenchmarkPreconditions(BmRunFsmEvent event) {
    // Run errors are checked before the refresh of system info, so the run can end while it is
    // still waiting.
    if (hasRunErrors(event)) {
      return to(event, FINALIZE_BENCHMARK_RESULT);
    }
    // Without refreshed system info, the power and battery readings are not used, and the state
    // stays until an event arrives with systemInfoRefreshed set.
    if (!event.isSystemInfoRefreshed()) {
      return event.getExecutionState();
    }
    if (batteryTestHelper.isBatteryTest()) {
      return batteryWaitState(event, event.getExecutionState());
    }
    return to(event, BEFORE_FIRST_WORKLOAD);
  }

  /**
   * The wait state the battery is in, or CLOSE_BATTERY_WAIT_DIALOG (BEFORE_FIRST_WORKLOAD when
   * no dialog was shown) once it may start.
   */
  private BmRunExecutionState batteryWaitState(BmRunFsmEvent event, BmRunExecutionState current) {
    SystemInfo info = event.getSystemInfo();
    // The charger is checked first: a plugged device waits in WAIT_BATTERY_CHARGING at any level,
    // because the run starts only on battery.
    if (info.getPowerSource().getType().isPlugged()) {
      return to(event, WAIT_BATTERY_CHARGING);
    }
    // With the default start level of 80, a level of 79 waits and a level of 80 passes.
    if (info.getBattery().getLevel() < batteryTestHelper.getMinBatteryRequired()) {
      return to(event, WAIT_NOT_ENOUGH_BATTERY);
    }
    // Straight from WAIT_BENCHMARK_PRECONDITIONS no wait state was entered, so
    // CLOSE_BATTERY_WAIT_DIALOG is skipped. The Android table allows BEFORE_FIRST_WORKLOAD only
    // from that state and from CLOSE_BATTERY_WAIT_DIALOG.
    return current.getFsmState() == WAIT_BENCHMARK_PRECONDITIONS ? to(event, BEFORE_FIRST_WORKLOAD)
        : to(event, CLOSE_BATTERY_WAIT_DIALOG);
  }

  @Override
  protected BmRunExecutionState stateWaitNotEnoughBattery(BmRunFsmEvent event) {
    return hasRunErrors(event) ? to(event, FINALIZE_BENCHMARK_RESULT) : batteryWaitState(event, event.getExecutionState());
  }

  @Override
  protected BmRunExecutionState stateWaitBatteryCharging(BmRunFsmEvent event) {
    return hasRunErrors(event) ? to(event, FINALIZE_BENCHMARK_RESULT) : batteryWaitState(event, event.getExecutionState());
  }

  @Override
  public BmRunExecutionState stateCloseBatteryWaitDialog(BmRunFsmEvent event) {
    return to(event, BEFORE_FIRST_WORKLOAD);
  }

  @Override
  protected BmRunExecutionState stateBeforeFirstWorkload(BmRunFsmEvent event) {
    if (batteryTestHelper.isBatteryTest()) {
      // Sets the baseline for the drain rate and for the charge-at-start result.
      // BEFORE_FIRST_WORKLOAD is not on the path between later workloads, which return through
      // WAIT_PROGRESS_SCREEN, so this is not repeated for them.
      batteryTestHelper.start(event.getSystemInfo().getBattery().getLevel(), event.getCurrentNanos());
    }
    return to(event, WAIT_PROGRESS_SCREEN);
  }

  @Override
  protected BmRunExecutionState stateWaitProgressScreen(BmRunFsmEvent event) {
    if (hasRunErrors(event)) {
      return to(event, FINALIZE_BENCHMARK_RESULT);
    }
    // Each workload, including the first, waits for a polling timer tick before it starts.
    return event.getType() == BmRunFsmEventType.POLLING_TIMER_FIRED ? to(event, START_WORKLOAD)
        : event.getExecutionState();
  }

  @Override
  protected BmRunExecutionState stateWorkloadStarted(BmRunFsmEvent event) {
    // Any other event, the watchdog included, is ignored here.
    return event.getType() == BmRunFsmEventType.WORKLOAD_RESULT_ADDED ? to(event, WAIT_SERVICES_AFTER_WORKLOAD)
        : event.getExecutionState();
  }

  @Override
  protected BmRunExecutionState stateWaitServicesAfterWorkload(BmRunFsmEvent event) {
    // The result is judged only after a refresh of system info, so the battery level used next is
    // read after the workload ran.
    return event.isSystemInfoRefreshed() ? to(event, WORKLOAD_RESULT_AVAILABLE) : event.getExecutionState();
  }

  private static WorkloadResult lastResult(Workload workload) {
    // A missing workload, or one without results, yields null, and callers treat that as a failed
    // workload.
    ImmutableList<WorkloadResult> results = workload == null ? ImmutableList.<WorkloadResult>of() : workload.getResults();
    return results.isEmpty() ? null : results.get(results.size() - 1);
  }

  @Override
  protected BmRunExecutionState stateWorkloadResultAvailable(BmRunFsmEvent event) {
    WorkloadResult result = lastResult(event.getCurrentWorkload());
    // Only the last result counts: a workload whose earlier results were OK but whose last one
    // failed is an error.
    if (result == null || result.getStatus() != Status.OK) {
      return to(event, WORKLOAD_ERROR);
    }
    if (batteryTestHelper.isBatteryTest()) {
      // Updated before the stop check below, so the check sees the level that was just read.
      batteryTestHelper.update(event.getSystemInfo().getBattery().getLevel(), event.getCurrentNanos());
    }
    if (hasRunErrors(event)) {
      return finalizeRun(event);
    }
    // With three workloads (max index 2), index 2 ends a pass. A battery run then goes on through
    // WILL_RUN_NEXT_WORKLOAD until the level is at or below the stop level, which is 20 by
    // default.
    boolean lastOfPass = event.getExecutionState().getCurrentWorkloadIndex() >= event.getMaxWorkloadIndex();
    if (lastOfPass && (!batteryTestHelper.isBatteryTest() || batteryTestHelper.isStopLevelReached())) {
      return finalizeRun(event);
    }
    return to(event, WILL_RUN_NEXT_WORKLOAD);
  }

  private BmRunExecutionState finalizeRun(BmRunFsmEvent event) {
    // The charge results are added only on this path. Runs that end through WORKLOAD_ERROR or from
    // a wait state reach FINALIZE_BENCHMARK_RESULT without them.
    if (batteryTestHelper.isBatteryTest()) {
      batteryTestHelper.addResults();
    }
    return to(event, FINALIZE_BENCHMARK_RESULT);
  }

  @Override
  protected BmRunExecutionState stateWillRunNextWorkload(BmRunFsmEvent event) {
    // Steps the workload index and enters the cleanup wait in one result; nextWorkload gets the
    // max index as its bound.
    return event.getExecutionState().nextWorkload(event.getMaxWorkloadIndex())
        .stateTransition(WAIT_PREVIOUS_WORKLOAD_CLEANUP);
  }

  @Override
  protected BmRunExecutionState stateWaitPreviousWorkloadCleanup(BmRunFsmEvent event) {
    if (hasRunErrors(event)) {
      return to(event, FINALIZE_BENCHMARK_RESULT);
    }
    // The event's workloadCleanedUp flag gates the next workload, and until it is set a run error
    // can still end the run from here.
    return event.isWorkloadCleanedUp() ? to(event, WAIT_PROGRESS_SCREEN) : event.getExecutionState();
  }

  /**
   * The failed workload's status and message become the run's error, unless the run already has
   * one (a cancel, a missing DLC).
   */
  @Override
  protected BmRunExecutionState stateWorkloadError(BmRunFsmEvent event) {
    if (!hasRunErrors(event)) {
      WorkloadResult result = lastResult(event.getCurrentWorkload());
      // When there is no result, a generic ERROR naming the workload through its toString is
      // recorded instead.
      event.getRunState().addRunError(result == null
          ? new BenchmarkRunError(Status.ERROR, "Workload " + event.getCurrentWorkload() + " gave no result")
          : new BenchmarkRunError(result.getStatus(), result.getErrorMessage()));
    }
    return to(event, FINALIZE_BENCHMARK_RESULT);
  }

  @Override
  protected BmRunExecutionState stateFinalizeBenchmarkResult(BmRunFsmEvent event) {
    // No checks here: the driver's next STATE_ENTERED moves the run on in the same call.
    // BENCHMARK_COMPLETED keeps the base handler, so the run stays there.
    return to(event, BENCHMARK_COMPLETED);
  }
}
