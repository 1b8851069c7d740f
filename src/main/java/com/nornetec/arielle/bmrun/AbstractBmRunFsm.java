/*
 * Picks one protected handler per run state, chosen by the execution state the event carries, and
 * returns what that handler gives. Each handler here returns the event's own execution state.
 * BmRunFsmDriver and ChainedFsm read that result as "no transition", so a subclass overrides only
 * the states it acts in and every other state ignores the event. A new BmRunExecutionFsmState
 * value needs both a case in the switch and a handler; without a case it falls to the default and
 * is ignored.
 */
package com.nornetec.arielle.bmrun;

import com.nornetec.arielle.model.BmRunExecutionState;

/**
 * Hands each event to the handler of the state the run is in. Every handler stays in the state
 * unless overridden.
 */
public abstract class AbstractBmRunFsm implements BmRunFsm {

  @Override
  public BmRunExecutionState processFsmEvent(BmRunFsmEvent event) {
    // Switches on the state the event took from the run state when it was built, not on whatever
    // the run state holds now. A null FSM state makes this switch throw NullPointerException
    // before the default is reached.
    switch (event.getFsmState()) {
      case NOT_STARTED:
        return stateNotStarted(event);
      case INSTALL_DLC:
        return stateInstallDlc(event);
      case DLC_NOT_INSTALLED:
        return stateDlcNotInstalled(event);
      case INITIALIZE_BENCHMARK:
        return stateInitializeBenchmark(event);
      case WAIT_BENCHMARK_PRECONDITIONS:
        return stateWaitBenchmarkPreconditions(event);
      case WAIT_NOT_ENOUGH_BATTERY:
        return stateWaitNotEnoughBattery(event);
      case WAIT_BATTERY_CHARGING:
        return stateWaitBatteryCharging(event);
      case CLOSE_BATTERY_WAIT_DIALOG:
        return stateCloseBatteryWaitDialog(event);
      case BEFORE_FIRST_WORKLOAD:
        return stateBeforeFirstWorkload(event);
      case WAIT_PROGRESS_SCREEN:
        return stateWaitProgressScreen(event);
      case START_WORKLOAD:
        return stateStartWorkload(event);
      case WORKLOAD_STARTED:
        return stateWorkloadStarted(event);
      case WAIT_SERVICES_AFTER_WORKLOAD:
        return stateWaitServicesAfterWorkload(event);
      case WORKLOAD_RESULT_AVAILABLE:
        return stateWorkloadResultAvailable(event);
      case WILL_RUN_NEXT_WORKLOAD:
        return stateWillRunNextWorkload(event);
      case WAIT_PREVIOUS_WORKLOAD_CLEANUP:
        return stateWaitPreviousWorkloadCleanup(event);
      case WORKLOAD_ERROR:
        return stateWorkloadError(event);
      case FINALIZE_BENCHMARK_RESULT:
        return stateFinalizeBenchmarkResult(event);
      case BENCHMARK_COMPLETED:
        return stateBenchmarkCompleted(event);
      // A state without a case here stays where it is, and the driver treats that as settled and
      // stops.
      default:
        return event.getExecutionState();
    }
  }

  /**
   * Returning this same state is how a handler says "stay": callers compare the result with equals
   * against event.getExecutionState(). An override that means to stay should therefore return that
   * value, or one equal to it.
   */
  protected BmRunExecutionState stateNotStarted(BmRunFsmEvent event) {
    return event.getExecutionState();
  }

  protected BmRunExecutionState stateInstallDlc(BmRunFsmEvent event) {
    return event.getExecutionState();
  }

  protected BmRunExecutionState stateDlcNotInstalled(BmRunFsmEvent event) {
    return event.getExecutionState();
  }

  protected BmRunExecutionState stateInitializeBenchmark(BmRunFsmEvent event) {
    return event.getExecutionState();
  }

  protected BmRunExecutionState stateWaitBenchmarkPreconditions(BmRunFsmEvent event) {
    return event.getExecutionState();
  }

  protected BmRunExecutionState stateWaitNotEnoughBattery(BmRunFsmEvent event) {
    return event.getExecutionState();
  }

  protected BmRunExecutionState stateWaitBatteryCharging(BmRunFsmEvent event) {
    return event.getExecutionState();
  }

  /**
   * Unlike the other handlers this one is public, so code outside the subclass hierarchy can call
   * it, and every override must also stay public.
   */
  public BmRunExecutionState stateCloseBatteryWaitDialog(BmRunFsmEvent event) {
    return event.getExecutionState();
  }

  protected BmRunExecutionState stateBeforeFirstWorkload(BmRunFsmEvent event) {
    return event.getExecutionState();
  }

  protected BmRunExecutionState stateWaitProgressScreen(BmRunFsmEvent event) {
    return event.getExecutionState();
  }

  protected BmRunExecutionState stateStartWorkload(BmRunFsmEvent event) {
    return event.getExecutionState();
  }

  protected BmRunExecutionState stateWorkloadStarted(BmRunFsmEvent event) {
    return event.getExecutionState();
  }

  protected BmRunExecutionState stateWaitServicesAfterWorkload(BmRunFsmEvent event) {
    return event.getExecutionState();
  }

  protected BmRunExecutionState stateWorkloadResultAvailable(BmRunFsmEvent event) {
    return event.getExecutionState();
  }

  protected BmRunExecutionState stateWillRunNextWorkload(BmRunFsmEvent event) {
    return event.getExecutionState();
  }

  protected BmRunExecutionState stateWaitPreviousWorkloadCleanup(BmRunFsmEvent event) {
    return event.getExecutionState();
  }

  protected BmRunExecutionState stateWorkloadError(BmRunFsmEvent event) {
    return event.getExecutionState();
  }

  protected BmRunExecutionState stateFinalizeBenchmarkResult(BmRunFsmEvent event) {
    return event.getExecutionState();
  }

  protected BmRunExecutionState stateBenchmarkCompleted(BmRunFsmEvent event) {
    return event.getExecutionState();
  }
}
