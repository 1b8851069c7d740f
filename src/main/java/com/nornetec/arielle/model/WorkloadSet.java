/*
 * Keeps a set's workloads in insertion order, under its type and run state. Lookups by type scan
 * that list, and workloads can be replaced or added, or removed from within the package.
 */
package com.nornetec.arielle.model;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadType;

import java.util.ArrayList;
import java.util.List;

/**
 * Workloads a run state runs together, in order.
 */
public class WorkloadSet extends AbstractWorkloadSettingSource {
  private final WorkloadSetType type;
  private final BenchmarkRunState parent;
  private final List<Workload> workloads = new ArrayList<Workload>();

  public WorkloadSet(WorkloadSetType type, BenchmarkRunState parent) {
    this.type = type;
    this.parent = parent;
  }

  public WorkloadSetType getType() {
    return type;
  }

  @Override
  public BenchmarkRunState getParent() {
    return parent;
  }

  public ImmutableList<Workload> getWorkloads() {
    return ImmutableList.copyOf(workloads);
  }

  public void setWorkloads(List<Workload> workloads) {
    this.workloads.clear();
    this.workloads.addAll(workloads);
  }

  public void addWorkload(Workload workload) {
    workloads.add(workload);
  }

  /**
   * Package-private; List.remove drops only the first element equal to workload, and does nothing
   * if there is none.
   */
  void removeWorkload(Workload workload) {
    workloads.remove(workload);
  }

  /**
   * Null when the set has no workload of this type.
   */
  public Workload getWorkloadByType(WorkloadType type) {
    for (Workload workload : workloads) {
      // Types are compared by reference; if two workloads share a type, the earlier one is
      // returned.
      if (workload.getType() == type) {
        return workload;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    // For example, a set named N holding workloads A and B prints "N[A, B]" through the list's
    // toString.
    return type.getName() + workloads;
  }
}
