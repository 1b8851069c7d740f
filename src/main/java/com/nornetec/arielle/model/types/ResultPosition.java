package com.nornetec.arielle.model.types;

/**
 * Where a workload reports a result: as its primary result or as part of a compound one.
 */
public enum ResultPosition {
  WORKLOAD_PRIMARY_RESULT,
  WORKLOAD_COMPOUND_RESULT
}
