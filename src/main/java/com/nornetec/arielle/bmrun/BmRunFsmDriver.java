package com.nornetec.arielle.bmrun;

import com.google.common.collect.SetMultimap;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.nornetec.arielle.model.BmRunExecutionState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feeds events to the FSM and stores its transitions in the run state. After each transition the
 * new state gets a STATE_ENTERED event, until the FSM stays put.
 */
public class BmRunFsmDriver {
  private static final Logger log = LoggerFactory.getLogger(BmRunFsmDriver.class);
  /** More transitions than states for one event means the FSM goes round in circles. */
  private static final int MAX_TRANSITIONS_PER_EVENT = 2 * BmRunExecutionFsmState.values().length;

  private final BenchmarkRunState runState;
  private final SetMultimap<BmRunExecutionFsmState, BmRunExecutionFsmState> allowedTransitions;
  private final BmRunFsm fsm;
  private final BmRunFsmEventFactory eventFactory;

  public BmRunFsmDriver(BenchmarkRunState runState,
      SetMultimap<BmRunExecutionFsmState, BmRunExecutionFsmState> allowedTransitions, BmRunFsm fsm,
      BmRunFsmEventFactory eventFactory) {
    this.runState = runState;
    this.allowedTransitions = allowedTransitions;
    this.fsm = fsm;
    this.eventFactory = eventFactory;
  }

  /**
   * Throws IllegalStateException on a transition the table does not allow; the run state is then
   * left in the state before it.
   */
  public void processEvent(BmRunFsmEventType type) {
    BmRunFsmEventType next = type;
    for (int i = 0; i < MAX_TRANSITIONS_PER_EVENT; i++) {
      BmRunFsmEvent event = eventFactory.createFsmEvent(next);
      BmRunExecutionState current = event.getExecutionState();
      BmRunExecutionState newState = fsm.processFsmEvent(event);
      if (newState.equals(current)) {
        return;
      }
      if (newState.getFsmState() != current.getFsmState()
          && !allowedTransitions.containsEntry(current.getFsmState(), newState.getFsmState())) {
        throw new IllegalStateException("Transition not allowed: " + current + " -> " + newState);
      }
      log.debug("{}: {} -> {}", type, current, newState);
      runState.setBmRunExecutionState(newState);
      next = BmRunFsmEventType.STATE_ENTERED;
    }
    throw new IllegalStateException("FSM does not settle after " + type + " in " + runState.getBmRunExecutionState());
  }
}
