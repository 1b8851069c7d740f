/*
 * Collects what one run of a workload reported. The index ties it to a pass, and the primary item
 * may stay null until it is set. The secondary items can be replaced wholesale or appended one at
 * a time.
 */
package com.nornetec.arielle.model;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * What one run of a workload reported: its status, a primary result and secondary results.
 */
public class WorkloadResult {
  private final int index;
  private final Status status;
  private String errorMessage;
  /**
   * Null until setPrimaryResultItem is called; Workload.findCustomResults and ScoreEvaluator both
   * skip a null primary.
   */
  private WorkloadResultItem primaryResultItem;
  private final List<WorkloadResultItem> secondaryResultItems = new ArrayList<WorkloadResultItem>();

  public WorkloadResult(int index, Status status) {
    this(index, status, null);
  }

  public WorkloadResult(int index, Status status, String errorMessage) {
    this.index = index;
    this.status = status;
    this.errorMessage = errorMessage;
  }

  public int getIndex() {
    return index;
  }

  public Status getStatus() {
    return status;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public WorkloadResultItem getPrimaryResultItem() {
    return primaryResultItem;
  }

  public void setPrimaryResultItem(WorkloadResultItem primaryResultItem) {
    this.primaryResultItem = primaryResultItem;
  }

  public ImmutableList<WorkloadResultItem> getSecondaryResultItems() {
    return ImmutableList.copyOf(secondaryResultItems);
  }

  public void setSecondaryResultItems(List<? extends WorkloadResultItem> items) {
    // Cleared first so that a repeated call replaces the items instead of adding to them. The
    // elements are copied in, and the caller's list is not kept.
    secondaryResultItems.clear();
    secondaryResultItems.addAll(items);
  }

  public void addSecondaryResultItem(WorkloadResultItem item) {
    secondaryResultItems.add(item);
  }
}
