/*
 * Reads samples as doubles with Double.valueOf. Text that is not a number gives null, so
 * UiDataBuilder skips that row instead of failing.
 */
package com.nornetec.arielle.monitoring.ui;

import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;

/**
 * A numeric series.
 */
public class UiDataTypeSimple extends UiDataType<Double> {
    public UiDataTypeSimple(UnitType unitType, VariableType variableType, DataVariant dataVariant) {
        super(unitType, variableType, dataVariant);
    }

    @Override
    public Double parse(String sample) {
        try {
            return Double.valueOf(sample);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
