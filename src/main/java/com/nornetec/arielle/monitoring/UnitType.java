package com.nornetec.arielle.monitoring;

/**
 * The unit monitoring values are shown in.
 */
public enum UnitType {
    UNKNOWN,
    PERCENTAGE,
    MHZ,
    CELSIUS,
    FPS
}
