package com.nornetec.arielle.model.types.internal;

/**
 * Factors that turn a stored value into the unit shown.
 */
public enum Scaling {
    BYTES_TO_MBS(1.0 / (1024 * 1024));

    private final double factor;

    Scaling(double factor) {
        this.factor = factor;
    }

    public double scale(double value) {
        return value * factor;
    }
}
