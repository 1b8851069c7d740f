package com.nornetec.arielle.util;

import com.nornetec.arielle.model.types.WorkloadType;

/**
 * Decides which workloads of a run state are kept.
 */
public interface WorkloadSelector {
  boolean inSelectedToRun(WorkloadType type);
}
