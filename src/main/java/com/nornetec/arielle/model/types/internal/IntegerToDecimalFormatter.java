package com.nornetec.arielle.model.types.internal;

/**
 * Values stored as integers in a fine unit (e.g. basis points) shown divided by a factor in the UI
 * unit (e.g. percent).
 */
public class IntegerToDecimalFormatter extends SimpleDecimalFormatter {
    private final Unit unitForUi;
    private final double factor;

    public IntegerToDecimalFormatter(Unit unit, Unit unitForUi, int decimals, int factor) {
        super(unit, decimals);
        this.unitForUi = unitForUi;
        this.factor = factor;
    }

    @Override
    public String formatNumberForUi(double value) {
        return super.formatNumberForUi(value / factor);
    }

    @Override
    public Unit getUnitForUi() {
        return unitForUi;
    }
}
