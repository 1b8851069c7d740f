package com.nornetec.arielle.model.scores;

/**
 * One score of a run: its value, the value rounded to an integer, its unit and its name.
 */
public interface Score {

  double getValue();

  int getIntValue();

  String getUnit();

  String getName();
}
