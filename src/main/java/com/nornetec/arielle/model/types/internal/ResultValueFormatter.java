package com.nornetec.arielle.model.types.internal;

/**
 * Used to format score and result values in several different ways
 */
public interface ResultValueFormatter {
    /**
     * Formats value to string to be shown in UI
     * 
     * @param value non-formatted, raw value
     * @return formatted value as string
     */
    public String formatForUi(double value);

    /**
     * Formats only the numeric part of the value to string
     * 
     * @param value non-formatted, raw value
     * @return formatted value as string
     */
    public String formatNumberForUi(double value);

    /**
     * Formats the value for the UI without the trailing unit text.
     */
    public String formatForUiWithoutSuffixUnit(double value);

    /**
     * Unit of the raw value passed to the format methods.
     */
    public Unit getUnit();

    /**
     * Unit the UI text is expressed in; differs from getUnit when the formatter converts the
     * value.
     */
    public Unit getUnitForUi();

    /**
     * The unit text written after a value in English exports.
     */
    public default String getSuffixEnglishUnit() {
        return getUnitForUi().getEnglishUnit();
    }
}
