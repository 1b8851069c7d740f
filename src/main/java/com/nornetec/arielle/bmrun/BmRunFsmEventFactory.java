package com.nornetec.arielle.bmrun;

/**
 * Makes FSM events from the current run state and environment.
 */
public interface BmRunFsmEventFactory {
  BmRunFsmEvent createFsmEvent(BmRunFsmEventType type);
}
