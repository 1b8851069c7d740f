/*
 * An Integer-typed number setting built on RangedNumberValue, which handles ranges, copies and
 * JSON reads. This class adds the parser, the constructor used for copies and the writer for a
 * single number.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.collect.ImmutableMultimap;

import java.io.IOException;

/**
 * A whole number setting, optionally limited to a range.
 */
public class IntegerValue extends RangedNumberValue<Integer> {

    public IntegerValue() {
        this(null, null, false, ImmutableMultimap.<String, SelectableValue<Integer>>of());
    }

    public IntegerValue(Integer value, Integer disabledValue, boolean immutable,
            ImmutableMultimap<String, SelectableValue<Integer>> allowedValues) {
        super(Integer.class, value, disabledValue, immutable, allowedValues);
    }

    @Override
    protected RangedNumberValue<Integer> newValue(boolean immutable) {
        return new IntegerValue(getValue(), disabledValue, immutable, getAllAllowedValues());
    }

    @Override
    protected Integer parseNumber(String s) {
        // Integer.valueOf rejects decimals and values outside the int range, such as "2.5" or
        // "3000000000", with NumberFormatException. The base class's parse turns that exception
        // into null.
        return Integer.valueOf(s);
    }

    @Override
    public ValuePrototype getValuePrototype() {
        return ValuePrototype.INTEGER;
    }

    @Override
    protected void writeArrayField(Integer value, JsonGenerator jgen) throws IOException {
        jgen.writeNumber(value);
    }
}
