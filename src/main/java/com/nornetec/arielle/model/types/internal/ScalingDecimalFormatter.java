package com.nornetec.arielle.model.types.internal;

/**
 * Shows a value scaled into the given unit, e.g. bytes per second as MB/s.
 */
public class ScalingDecimalFormatter extends SimpleDecimalFormatter {
    private final Scaling scaling;

    public ScalingDecimalFormatter(Unit unitForUi, int decimals, Scaling scaling) {
        super(unitForUi, decimals);
        this.scaling = scaling;
    }

    @Override
    public String formatNumberForUi(double value) {
        return super.formatNumberForUi(scaling.scale(value));
    }
}
