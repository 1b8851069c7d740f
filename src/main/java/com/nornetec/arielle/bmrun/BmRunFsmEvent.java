/*
 * Carries what one FSM step decides on. The execution state is held from construction, while
 * workloads, errors and selections are read through the live run state each time they are asked
 * for. Handlers therefore compare their results with the state the step began in, yet they see a
 * run error added earlier in the same step. The system info and both flags are fixed by whoever
 * builds the event.
 */
package com.nornetec.arielle.bmrun;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.BenchmarkRunError;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.nornetec.arielle.model.BmRunExecutionState;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.model.types.WorkloadSetType;

/**
 * One event for the run FSM with what the FSMs need to decide: the run state at the time, the
 * latest system information and whether the previous workload has been cleaned up.
 */
public class BmRunFsmEvent {
  private final BmRunFsmEventType type;
  private final BenchmarkRunState runState;
  private final BmRunExecutionState executionState;
  private final SystemInfo systemInfo;
  private final boolean systemInfoRefreshed;
  private final boolean workloadCleanedUp;
  private final long currentNanos;

  public BmRunFsmEvent(BmRunFsmEventType type, BenchmarkRunState runState, SystemInfo systemInfo,
      boolean systemInfoRefreshed, boolean workloadCleanedUp, long currentNanos) {
    this.type = type;
    this.runState = runState;
    // Read once here; ChainedFsm and the driver compare each FSM result with this value to tell a
    // transition from staying put.
    this.executionState = runState.getBmRunExecutionState();
    this.systemInfo = systemInfo;
    this.systemInfoRefreshed = systemInfoRefreshed;
    this.workloadCleanedUp = workloadCleanedUp;
    this.currentNanos = currentNanos;
  }

  public BmRunFsmEventType getType() {
    return type;
  }

  public BenchmarkRunState getRunState() {
    return runState;
  }

  public BmRunExecutionState getExecutionState() {
    return executionState;
  }

  public BmRunExecutionFsmState getFsmState() {
    return executionState.getFsmState();
  }

  /**
   * Looks the workload up by the index in the captured execution state. DefaultBmRunFsm.lastResult
   * treats a null workload as one with no results.
   */
  public Workload getCurrentWorkload() {
    return runState.findByIndex(executionState.getCurrentWorkloadIndex());
  }

  /**
   * Index of the last workload, or -1 when the run has none. With three workloads it is 2, and
   * DefaultBmRunFsm ends a pass once the current index reaches it.
   */
  public int getMaxWorkloadIndex() {
    return runState.getAllWorkloads().size() - 1;
  }

  public ImmutableList<BenchmarkRunError> getRunErrors() {
    return runState.getRunErrors();
  }

  /**
   * Returned as an immutable set, so callers cannot change the run's selection through it.
   */
  public ImmutableSet<WorkloadSetType> getSelectedTestAndPresetTypes() {
    return ImmutableSet.<WorkloadSetType>copyOf(runState.getSelectedWorkloadSetTypes());
  }

  public SystemInfo getSystemInfo() {
    return systemInfo;
  }

  public boolean isSystemInfoRefreshed() {
    return systemInfoRefreshed;
  }

  public boolean isWorkloadCleanedUp() {
    return workloadCleanedUp;
  }

  public long getCurrentNanos() {
    return currentNanos;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("type", type).add("state", executionState).toString();
  }
}
