/*
 * Result item with a free name and unit that no result type describes. Workload.findCustomResults
 * turns it into a score, and ScoreEvaluator stores it as a local.
 */
package com.nornetec.arielle.model.impl;

import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.types.ResultType;

public class CustomWorkloadResultItem implements WorkloadResultItem {
  private final String name;
  private final String unit;
  private final double value;

  public CustomWorkloadResultItem(String name, String unit, double value) {
    this.name = name;
    this.unit = unit;
    this.value = value;
  }

  /** A custom item has no result type of its own: UNKNOWN, whose camel-case name is "Unknown". */
  @Override
  public ResultType getResultType() {
    return ResultType.UNKNOWN;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getUnit() {
    return unit;
  }

  @Override
  public double getDoubleValue() {
    return value;
  }

  @Override
  public float getFloatValue() {
    // Narrowing cast, so digits beyond float precision are lost.
    return (float) value;
  }

  @Override
  public String toString() {
    // For example, name start_time, unit s and value 5 print "start_time=5.0 s".
    return name + "=" + value + " " + unit;
  }
}
