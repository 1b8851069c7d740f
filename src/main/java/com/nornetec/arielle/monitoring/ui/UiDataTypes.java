/*
 * Maps each monitored variable to the chart type UiDataBuilder looks for: its unit, the variant to
 * match, and whether samples parse as numbers or text. The product is stored and returned but not
 * read by getBy.
 */
package com.nornetec.arielle.monitoring.ui;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;

/**
 * The chart type of each monitored variable: battery and processor values as the averages the
 * monitoring service stores, frame rates as measured.
 */
public class UiDataTypes {
    private final Product product;

    public UiDataTypes(Product product) {
        this.product = product;
    }

    public Product getProduct() {
        return product;
    }

    public UiDataType<?> getBy(VariableType variableType) {
        // Each call builds a new instance. Battery values, processor load and frequencies ask for
        // AVERAGE, so only a VariantSeriesKey can match them. Frame rate, events and any variable
        // not listed ask for RAW, and unlisted variables get an unknown unit.
        switch (variableType) {
            case BATTERY_LEVEL:
            case CPU_LOAD:
                return new UiDataTypeSimple(UnitType.PERCENTAGE, variableType, DataVariant.AVERAGE);
            case BATTERY_TEMPERATURE:
                return new UiDataTypeSimple(UnitType.CELSIUS, variableType, DataVariant.AVERAGE);
            case CPU_FREQUENCY:
            case PROCESSOR_CORE_CLOCK_FREQUENCY:
                return new UiDataTypeSimple(UnitType.MHZ, variableType, DataVariant.AVERAGE);
            case FRAMES_PER_SECOND:
                return new UiDataTypeSimple(UnitType.FPS, variableType, DataVariant.RAW);
            case EVENTS:
                return new UiDataTypeText(UnitType.UNKNOWN, variableType, DataVariant.RAW);
            default:
                return new UiDataTypeSimple(UnitType.UNKNOWN, variableType, DataVariant.RAW);
        }
    }
}
