/*
 * Immutable score record: the pass index, the result type, an integer value and a status that is
 * OK unless the four-argument constructor is given one.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.ResultType;

/**
 * A score of a run: pass -1 is the overall result, 0.. the single passes.
 */
public class BenchmarkResult {
  private final int passIndex;
  private final ResultType resultType;
  private final int value;
  private final Status status;

  public BenchmarkResult(int passIndex, ResultType resultType, int value) {
    this(passIndex, resultType, value, Status.OK);
  }

  public BenchmarkResult(int passIndex, ResultType resultType, int value, Status status) {
    this.passIndex = passIndex;
    this.resultType = resultType;
    this.value = value;
    this.status = status;
  }

  public int getPassIndex() {
    return passIndex;
  }

  public ResultType getResultType() {
    return resultType;
  }

  public int getValue() {
    return value;
  }

  /**
   * Returns the same field as getValue.
   */
  public int getIntValue() {
    return value;
  }

  public Status getStatus() {
    return status;
  }

  @Override
  public String toString() {
    // Leaves out the status; for example, type X at pass -1 with value 500 prints as X[-1]=500.
    return resultType + "[" + passIndex + "]=" + value;
  }
}
