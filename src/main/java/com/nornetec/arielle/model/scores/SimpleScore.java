package com.nornetec.arielle.model.scores;

/**
 * A score of a run state or a workload: a name, a value and a unit.
 */
public class SimpleScore implements Score {

  private final String name;
  private final double value;
  private final String unit;

  public SimpleScore(String name, double value, String unit) {
    this.name = name;
    this.value = value;
    this.unit = unit;
  }

  @Override
  public double getValue() {
    return value;
  }

  @Override
  public int getIntValue() {
    return (int) Math.round(value);
  }

  @Override
  public String getUnit() {
    return unit;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name + "=" + value + (unit == null ? "" : " " + unit);
  }
}
