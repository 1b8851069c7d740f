package com.nornetec.arielle.model;

/**
 * Where a run is: its FSM state, the workload it is at and the pass (loop) it is in. Instances do
 * not change; a transition gives a new one.
 */
public final class BmRunExecutionState {
  /** Workload ids leave room for this many workloads in a pass. */
  private static final int WORKLOADS_PER_PASS = 100;

  public static final BmRunExecutionState INITIAL_FSM_STATE =
      new BmRunExecutionState(BmRunExecutionFsmState.NOT_STARTED, 0, 0);
  public static final BmRunExecutionState INVALID_STATE =
      new BmRunExecutionState(BmRunExecutionFsmState.INVALID, 0, 0);

  private final BmRunExecutionFsmState fsmState;
  private final int currentWorkloadIndex;
  private final int loopingCounter;

  public BmRunExecutionState(BmRunExecutionFsmState fsmState, int currentWorkloadIndex, int loopingCounter) {
    this.fsmState = fsmState;
    this.currentWorkloadIndex = currentWorkloadIndex;
    this.loopingCounter = loopingCounter;
  }

  public BmRunExecutionFsmState getFsmState() {
    return fsmState;
  }

  public int getCurrentWorkloadIndex() {
    return currentWorkloadIndex;
  }

  public int getLoopingCounter() {
    return loopingCounter;
  }

  public BmRunExecutionState stateTransition(BmRunExecutionFsmState newState) {
    return new BmRunExecutionState(newState, currentWorkloadIndex, loopingCounter);
  }

  /**
   * The next workload of this pass, or the first one of the next pass after maxWorkloadIndex.
   */
  public BmRunExecutionState nextWorkload(int maxWorkloadIndex) {
    return currentWorkloadIndex < maxWorkloadIndex
        ? new BmRunExecutionState(fsmState, currentWorkloadIndex + 1, loopingCounter)
        : new BmRunExecutionState(fsmState, 0, loopingCounter + 1);
  }

  /**
   * A request code that tells apart the workloads of a run and its passes (kept within 16 bits).
   */
  public int getCurrentWorkloadId() {
    return ((loopingCounter * WORKLOADS_PER_PASS) + currentWorkloadIndex + 1) % (1 << 16);
  }

  public int getCurrentWorkloadIndexForId(int workloadId) {
    return (workloadId - 1) % WORKLOADS_PER_PASS;
  }

  /**
   * True from the first workload's start until the result is being finalized.
   */
  public boolean isWorkloadsRun() {
    return fsmState.compareTo(BmRunExecutionFsmState.BEFORE_FIRST_WORKLOAD) >= 0
        && fsmState.compareTo(BmRunExecutionFsmState.WORKLOAD_ERROR) < 0;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof BmRunExecutionState)) {
      return false;
    }
    BmRunExecutionState other = (BmRunExecutionState) o;
    return fsmState == other.fsmState && currentWorkloadIndex == other.currentWorkloadIndex
        && loopingCounter == other.loopingCounter;
  }

  @Override
  public int hashCode() {
    return (fsmState.hashCode() * 31 + currentWorkloadIndex) * 31 + loopingCounter;
  }

  @Override
  public String toString() {
    return fsmState + " workload " + currentWorkloadIndex + " pass " + loopingCounter;
  }
}
