/*
 * A Double-typed number setting. RangedNumberValue does the range check, the copying and the JSON
 * reading; this class supplies only the number parser, the constructor call used for copies, and
 * how a single number is written.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.collect.ImmutableMultimap;

import java.io.IOException;

/**
 * A decimal number setting, optionally limited to a range.
 */
public class FloatValue extends RangedNumberValue<Double> {

    public FloatValue() {
        this(null, null, false, ImmutableMultimap.<String, SelectableValue<Double>>of());
    }

    public FloatValue(Double value, Double disabledValue, boolean immutable,
            ImmutableMultimap<String, SelectableValue<Double>> allowedValues) {
        super(Double.class, value, disabledValue, immutable, allowedValues);
    }

    @Override
    protected RangedNumberValue<Double> newValue(boolean immutable) {
        return new FloatValue(getValue(), disabledValue, immutable, getAllAllowedValues());
    }

    @Override
    protected Double parseNumber(String s) {
        // Double.valueOf also accepts forms such as "1e3". RangedNumberValue trims the text first
        // and turns NumberFormatException into a failed parse.
        return Double.valueOf(s);
    }

    @Override
    public ValuePrototype getValuePrototype() {
        return ValuePrototype.FLOAT;
    }

    @Override
    protected void writeArrayField(Double value, JsonGenerator jgen) throws IOException {
        jgen.writeNumber(value);
    }
}
