package com.nornetec.arielle.model;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.types.WorkloadType;

import java.util.ArrayList;
import java.util.List;

/**
 * One workload of a workload set, its settings and the results of its runs.
 */
public class Workload extends AbstractWorkloadSettingSource {
  private final WorkloadType type;
  private final WorkloadSet parent;
  private final List<WorkloadResult> results = new ArrayList<WorkloadResult>();

  public Workload(WorkloadType type, WorkloadSet parent) {
    this.type = type;
    this.parent = parent;
  }

  public WorkloadType getType() {
    return type;
  }

  public WorkloadSet getParentWorkload() {
    return parent;
  }

  @Override
  public WorkloadSet getParent() {
    return parent;
  }

  public boolean isDemo() {
    return type.isDemo();
  }

  public void addResult(WorkloadResult result) {
    results.add(result);
  }

  public ImmutableList<WorkloadResult> getResults() {
    return ImmutableList.copyOf(results);
  }

  @Override
  public String toString() {
    return type.toString();
  }
}
