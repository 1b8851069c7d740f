package com.nornetec.arielle.model;

import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.scores.SimpleScore;
import com.nornetec.arielle.model.types.ResultType;

/**
 * One value a workload reports: typed by a result type, or custom with its own name and unit.
 */
public interface WorkloadResultItem {
  /**
   * ResultType.UNKNOWN for a custom item, which the serializer and the score evaluator skip.
   */
  ResultType getResultType();

  String getName();

  String getUnit();

  double getDoubleValue();

  float getFloatValue();

  /**
   * This item as a score (name, value and unit).
   */
  default Score getAsScore() {
    return new SimpleScore(getName(), getDoubleValue(), getUnit());
  }

  /**
   * The quantity the item measures: its name.
   */
  default String getQuantity() {
    return getName();
  }

  default double getValue() {
    return getDoubleValue();
  }
}
