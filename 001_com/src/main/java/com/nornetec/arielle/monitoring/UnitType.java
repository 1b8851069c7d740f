package com.nornetec.arielle.monitoring;

/**
 * The unit monitoring values are shown in.
 */
public enum UnitType {
    UNKNOWN(""),
    PERCENTAGE("%"),
    MHZ("MHz"),
    CELSIUS("°C"),
    FPS("fps");

    private final String symbol;

    UnitType(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
