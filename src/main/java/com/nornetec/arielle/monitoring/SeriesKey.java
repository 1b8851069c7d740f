package com.nornetec.arielle.monitoring;

/**
 * Names a monitoring series; the name is its CSV column header and reads back with
 * SeriesKeyUtil.parseByName. Keys are equal when their names are.
 */
public interface SeriesKey {
    String getName();

    VariableType getVariableType();
}
