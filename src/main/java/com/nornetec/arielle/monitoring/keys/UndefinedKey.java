/*
 * Wraps a column name that matched no known key, giving it back unchanged as the key name along
 * with the UNKNOWN variable type.
 */
package com.nornetec.arielle.monitoring.keys;

import com.nornetec.arielle.monitoring.VariableType;

/**
 * A column whose name no known key has.
 */
public final class UndefinedKey extends AbstractSeriesKey {
    private final String name;

    public UndefinedKey(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public VariableType getVariableType() {
        return VariableType.UNKNOWN;
    }
}
