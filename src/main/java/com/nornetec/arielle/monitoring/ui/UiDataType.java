package com.nornetec.arielle.monitoring.ui;

import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;

/**
 * Which series a chart shows (variable and variant), in what unit, and how its samples read.
 */
public abstract class UiDataType<T> {
    private final UnitType unitType;
    private final VariableType variableType;
    private final DataVariant dataVariant;

    protected UiDataType(UnitType unitType, VariableType variableType, DataVariant dataVariant) {
        this.unitType = unitType;
        this.variableType = variableType;
        this.dataVariant = dataVariant;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    public VariableType getVariableType() {
        return variableType;
    }

    public DataVariant getDataVariant() {
        return dataVariant;
    }

    /**
     * Null when the sample does not read as a value.
     */
    public abstract T parse(String sample);
}
