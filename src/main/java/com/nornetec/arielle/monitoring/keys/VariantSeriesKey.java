/*
 * A key for a reduced form of another series. The name puts the variant and a colon before the
 * wrapped key's name, and the variable type comes from the wrapped key.
 */
package com.nornetec.arielle.monitoring.keys;

import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.VariableType;

/**
 * A series reduced one way (average, high, low) from the series its key names: "AVERAGE:&lt;key&gt;".
 */
public class VariantSeriesKey extends AbstractSeriesKey {
    public static final String VARIANT_SEPARATOR = ":";
    private final DataVariant variant;
    private final SeriesKey seriesKey;

    public VariantSeriesKey(DataVariant variant, SeriesKey seriesKey) {
        this.variant = variant;
        this.seriesKey = seriesKey;
    }

    public DataVariant getVariant() {
        return variant;
    }

    public SeriesKey getSeriesKey() {
        return seriesKey;
    }

    @Override
    public String getName() {
        // For example, AVERAGE over a key named "Cpu/<sampling>/<source>/CPU_LOAD" gives
        // "AVERAGE:Cpu/<sampling>/<source>/CPU_LOAD".
        return variant.name() + VARIANT_SEPARATOR + seriesKey.getName();
    }

    @Override
    public VariableType getVariableType() {
        // UiDataBuilder matches keys by this type, so a variant key is found under its source
        // series' variable.
        return seriesKey.getVariableType();
    }
}
