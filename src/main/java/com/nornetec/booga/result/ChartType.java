package com.nornetec.booga.result;

/**
 * Kind of a result chart: one line, or high/low band.
 */
public enum ChartType {
    SINGLE,
    HILO
}
