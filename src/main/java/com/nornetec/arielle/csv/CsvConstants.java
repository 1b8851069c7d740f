package com.nornetec.arielle.csv;

/**
 * The monitoring CSV dialect: ';' between fields, '"' around fields that need it, UTF-8.
 */
public final class CsvConstants {
    private CsvConstants() {
    }

    public static final char SEPARATOR_CHAR = ';';
    public static final char QUOTE_CHAR = '"';
    public static final String ENCODING = "UTF-8";
}
