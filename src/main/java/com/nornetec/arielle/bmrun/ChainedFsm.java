package com.nornetec.arielle.bmrun;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.BmRunExecutionState;

import java.util.List;

/**
 * Offers an event to each FSM in order; the first one that makes a transition decides and the
 * rest do not see the event.
 */
public class ChainedFsm implements BmRunFsm {
  private final ImmutableList<BmRunFsm> fsms;

  public ChainedFsm(List<BmRunFsm> fsms) {
    this.fsms = ImmutableList.copyOf(fsms);
  }

  @Override
  public BmRunExecutionState processFsmEvent(BmRunFsmEvent event) {
    for (BmRunFsm fsm : fsms) {
      BmRunExecutionState next = fsm.processFsmEvent(event);
      if (!next.equals(event.getExecutionState())) {
        return next;
      }
    }
    return event.getExecutionState();
  }
}
