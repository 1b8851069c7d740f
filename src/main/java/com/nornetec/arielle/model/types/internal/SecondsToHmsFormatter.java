/*
 * Turns a duration in seconds into text that names its own units, such as "1 h 2 min 5 s". SECONDS
 * stays the stored unit, while the display unit is unitless because the text already carries the
 * units.
 */
package com.nornetec.arielle.model.types.internal;

import com.nornetec.arielle.util.FormatUtil;

public class SecondsToHmsFormatter implements ResultValueFormatter {
    private static final Unit unit = Unit.SECONDS;
    private static final Unit unitForUi = Unit.UNITLESS;

    @Override
    public String formatForUi(double value) {
        // Math.round rounds half up, so 59.5 s becomes 60 and is printed as "1 min".
        long seconds = Math.round(value);
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secondsLeftOver = seconds % 60;

        String hoursFormatted = String.format("%s h", FormatUtil.toIntegerString(hours));
        String minutesFormatted = String.format("%s min", FormatUtil.toIntegerString(minutes));
        String secondsFormatted = String.format("%s s", FormatUtil.toIntegerString(secondsLeftOver));

        StringBuilder results = new StringBuilder();
        if (hours > 0) {
            results.append(hoursFormatted);
        }
        if (minutes > 0) {
            // Separators go only between parts that are actually written, so 3605 gives "1 h 5 s"
            // with no minutes part.
            if (hours > 0) {
                results.append(" ");
            }
            results.append(minutesFormatted);
        }
        // Seconds appear when nonzero or when nothing else was written, so 0 gives "0 s" while
        // 3600 gives just "1 h".
        if (secondsLeftOver > 0 || (hours == 0 && minutes == 0)) {
            if (hours > 0 || minutes > 0) {
                results.append(" ");
            }
            results.append(secondsFormatted);
        }
        return results.toString();
    }

    @Override
    public String formatNumberForUi(double value) {
        // Returns the plain seconds value with two decimals and no h/min/s split.
        return FormatUtil.to2DecimalString(value);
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
        // UNITLESS has an empty English unit, so the inherited getSuffixEnglishUnit adds nothing
        // after the text.
        return unitForUi;
    }
}
