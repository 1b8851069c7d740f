package com.nornetec.arielle.monitoring;

/**
 * How the samples of a series were reduced: as measured, or the average, highest or lowest over
 * a sampling interval.
 */
public enum DataVariant {
    RAW, AVERAGE, HIGH, LOW
}
