/*
 * Holds one workload's type, its owning set and the results added for it. getParent supplies the
 * owning set to AbstractWorkloadSettingSource. findCustomResults turns the custom items of one
 * pass's results into scores.
 */
package com.nornetec.arielle.model;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.scores.SimpleScore;
import com.nornetec.arielle.model.types.WorkloadType;

import java.util.ArrayList;
import java.util.List;

/**
 * One workload of a workload set, its settings and the results of its runs.
 */
public class Workload extends AbstractWorkloadSettingSource {
  private final WorkloadType type;
  private final WorkloadSet parent;
  /**
   * Kept in the order the results are added; getResults hands out a copy, so callers cannot change
   * this list.
   */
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

  /**
   * The custom (untyped) result items of the given pass's results.
   */
  public ImmutableList<Score> findCustomResults(int passIndex) {
    ImmutableList.Builder<Score> scores = ImmutableList.builder();
    // Every result with a matching index counts, not just the first. For each one, a non-null
    // primary item is taken before the secondary items, and only custom items become scores; typed
    // items are skipped. For pass 1, with a primary custom item start_time=5 s and a typed
    // secondary item, one score start_time=5.0 s comes out.
    for (WorkloadResult result : results) {
      if (result.getIndex() != passIndex) {
        continue;
      }
      List<WorkloadResultItem> items = new ArrayList<WorkloadResultItem>();
      if (result.getPrimaryResultItem() != null) {
        items.add(result.getPrimaryResultItem());
      }
      items.addAll(result.getSecondaryResultItems());
      for (WorkloadResultItem item : items) {
        if (item instanceof CustomWorkloadResultItem) {
          CustomWorkloadResultItem custom = (CustomWorkloadResultItem) item;
          scores.add(new SimpleScore(custom.getName(), custom.getDoubleValue(), custom.getUnit()));
        }
      }
    }
    return scores.build();
  }

  @Override
  public String toString() {
    return type.toString();
  }
}
