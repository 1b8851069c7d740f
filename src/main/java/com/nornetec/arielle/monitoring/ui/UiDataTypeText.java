/*
 * Passes samples through unchanged as strings, so every non-null sample reaches the chart;
 * UiDataTypes uses it for the events series, with no unit.
 */
package com.nornetec.arielle.monitoring.ui;

import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;

/**
 * A text series, such as the events.
 */
public class UiDataTypeText extends UiDataType<String> {
    public UiDataTypeText(UnitType unitType, VariableType variableType, DataVariant dataVariant) {
        super(unitType, variableType, dataVariant);
    }

    @Override
    public String parse(String sample) {
        return sample;
    }
}
