/*
 * Formats result values with a pattern built from the decimal count, then appends the UI unit's
 * English name after a space when that name is not empty. Subclasses change the number through
 * formatNumberForUi or the pattern through createFormat. formatForUi picks up both changes because
 * it calls those methods.
 */
package com.nornetec.arielle.model.types.internal;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Rounds to a fixed count of decimals, with '.' as the decimal separator and no grouping.
 */
public class SimpleDecimalFormatter implements ResultValueFormatter {
    private final Unit unit;
    private final int decimals;

    public SimpleDecimalFormatter(Unit unit, int decimals) {
        this.unit = unit;
        this.decimals = decimals;
    }

    /**
     * A new format is built on each call, so no DecimalFormat instance is shared between callers.
     * A decimal count of 2 gives "0.00", and 0 or less gives "0". Locale.ROOT keeps '.' as the
     * separator.
     */
    protected DecimalFormat createFormat() {
        StringBuilder pattern = new StringBuilder("0");
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT));
    }

    @Override
    public String formatForUi(double value) {
        String suffix = getUnitForUi().getEnglishUnit();
        return suffix.isEmpty() ? formatNumberForUi(value) : formatNumberForUi(value) + " " + suffix;
    }

    @Override
    public String formatNumberForUi(double value) {
        return createFormat().format(value);
    }

    @Override
    public String formatForUiWithoutSuffixUnit(double value) {
        return formatNumberForUi(value);
    }

    @Override
    public Unit getUnit() {
        return unit;
    }

    @Override
    public Unit getUnitForUi() {
        return unit;
    }
}
