package com.nornetec.arielle.bmrun;

import com.nornetec.arielle.model.BmRunExecutionState;

/**
 * Part of the run FSM: returns the event's execution state to stay, or a new one to transition.
 */
public interface BmRunFsm {
  BmRunExecutionState processFsmEvent(BmRunFsmEvent event);
}
