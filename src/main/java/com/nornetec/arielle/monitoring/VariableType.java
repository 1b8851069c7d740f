/*
 * What a series measures. Constant names appear as the fourth part of device series headers.
 */
package com.nornetec.arielle.monitoring;

/**
 * What a monitoring series measures.
 */
public enum VariableType {
    UNKNOWN,
    RUN_TIME_SECONDS,
    EVENTS,
    BATTERY_LEVEL,
    BATTERY_TEMPERATURE,
    CPU_LOAD,
    CPU_FREQUENCY,
    PROCESSOR_CORE_CLOCK_FREQUENCY,
    FRAMES_PER_SECOND
}
