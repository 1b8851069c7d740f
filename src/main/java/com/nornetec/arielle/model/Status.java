package com.nornetec.arielle.model;

/**
 * Outcome of a workload, a result or a whole run.
 */
public enum Status {
  OK,
  DISABLED,
  ERROR,
  CANCEL,
  INIT_FAIL,
  ERROR_BATTERY_CHARGING,
  ERROR_NOT_ENOUGH_BATTERY,
  ERROR_POWER_SOURCE_CHANGED,
  ERROR_WORKLOAD_RETURN_DATA
}
