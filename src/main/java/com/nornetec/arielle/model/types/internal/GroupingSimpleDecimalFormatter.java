/*
 * Reuses the parent's pattern and root symbols and switches grouping on. For example, 1234567.891
 * with two decimals prints as "1 234 567.89".
 */
package com.nornetec.arielle.model.types.internal;

import java.text.DecimalFormat;

/**
 * As SimpleDecimalFormatter, with the whole part grouped by threes with a space ("12 345").
 */
public class GroupingSimpleDecimalFormatter extends SimpleDecimalFormatter {

    public GroupingSimpleDecimalFormatter(Unit unit, int decimals) {
        super(unit, decimals);
    }

    @Override
    protected DecimalFormat createFormat() {
        DecimalFormat format = super.createFormat();
        // getDecimalFormatSymbols returns a copy, so the changed symbols only take effect once
        // they are set back on the format.
        java.text.DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        format.setDecimalFormatSymbols(symbols);
        format.setGroupingSize(3);
        format.setGroupingUsed(true);
        return format;
    }
}
