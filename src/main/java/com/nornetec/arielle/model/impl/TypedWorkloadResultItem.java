/*
 * Result item whose name and unit come from its result type; ScoreEvaluator stores it as a global
 * under that type.
 */
package com.nornetec.arielle.model.impl;

import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.types.ResultType;

public class TypedWorkloadResultItem implements WorkloadResultItem {
  private final ResultType resultType;
  private final double value;

  public TypedWorkloadResultItem(ResultType resultType, double value) {
    this.resultType = resultType;
    this.value = value;
  }

  @Override
  public ResultType getResultType() {
    return resultType;
  }

  @Override
  public String getName() {
    return resultType.getJavaConstantName();
  }

  @Override
  public String getUnit() {
    // The unit is looked up on each call through the base type's formatter; the item stores none
    // of its own.
    return resultType.getResultBaseType().getFormatter().getUnit().getEnglishUnit();
  }

  @Override
  public double getDoubleValue() {
    return value;
  }

  @Override
  public float getFloatValue() {
    return (float) value;
  }

  @Override
  public String toString() {
    // Prints the type itself, not the name that getName returns.
    return resultType + "=" + value;
  }
}
