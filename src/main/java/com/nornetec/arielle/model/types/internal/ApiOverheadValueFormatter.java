/*
 * Formats draw-call rates and counts as whole numbers grouped in threes with spaces, and gives no
 * unit text for either the UI string or the English export suffix.
 */
package com.nornetec.arielle.model.types.internal;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ApiOverheadValueFormatter implements ResultValueFormatter {
    private final Unit unit;

    public ApiOverheadValueFormatter(Unit unit) {
        this.unit = unit;
    }

    @Override
    public String formatForUi(double value) {
        return formatNumberForUi(value);
    }

    @Override
    public String formatNumberForUi(double value) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setGroupingSeparator(' ');
        // The pattern has no fraction part, so DecimalFormat rounds half-even; for example,
        // 1234567.8 becomes "1 234 568".
        DecimalFormat formatter = new DecimalFormat("###,###,###,###", symbols);
        return formatter.format(value);
    }

    @Override
    public String formatForUiWithoutSuffixUnit(double value) {
        return formatForUi(value);
    }

    @Override
    public Unit getUnit() {
        return unit;
    }

    @Override
    public Unit getUnitForUi() {
        return unit;
    }

    public String getSuffixEnglishUnit() {
        return "";
    }
}
