package com.nornetec.arielle.bmrun;

/**
 * What makes the run FSM advance. STATE_ENTERED is sent by the driver right after each transition,
 * so the new state's handlers run at once.
 */
public enum BmRunFsmEventType {
  STATE_ENTERED,
  BM_RUN_ACTIVITY_RESUME,
  WORKLOAD_RESULT_ADDED,
  POLLING_TIMER_FIRED,
  WORKLOAD_WATCHDOG_FIRED
}
