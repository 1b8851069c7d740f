/*
 * A setting value that is an array of doubles. It is parsed from comma-separated text and written
 * to JSON as a number array. The AbstractValueSet base holds the current value, the immutability
 * flag and the allowed values; this class supplies validation, parsing and the reads and writes of
 * single JSON elements. It has no range: initWithRange ignores the bounds, and tryAdd refuses
 * every value.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMultimap;

import java.io.IOException;
import java.util.Arrays;

/**
 * A list of decimal numbers, read and written as "a,b,c".
 */
public class FloatArrayValue extends AbstractValueSet<Double[]> {

    public FloatArrayValue() {
        this(null, null, false, ImmutableMultimap.<String, SelectableValue<Double[]>>of());
    }

    public FloatArrayValue(Double[] value, Double[] disabledValue, boolean immutable,
            ImmutableMultimap<String, SelectableValue<Double[]>> allowedValues) {
        super(value, disabledValue, immutable, allowedValues, "allowedValues");
    }

    @Override
    public ValueSet<Double[]> copy() {
        return new FloatArrayValue(getValue(), disabledValue, isImmutable(), getAllAllowedValues());
    }

    @Override
    public ValueSet<Double[]> copyMutable() {
        // Same as copy, except the result is mutable whatever this one is.
        return new FloatArrayValue(getValue(), disabledValue, false, getAllAllowedValues());
    }

    @Override
    public ValuePrototype getValuePrototype() {
        return ValuePrototype.FLOAT_LIST;
    }

    @Override
    public boolean isValid(Double[] newValue) {
        // An immutable value accepts only an array equal to its current one, compared element by
        // element. A mutable one accepts any non-null array, and the allowed values are not
        // consulted.
        if (isImmutable()) {
            return Arrays.equals(newValue, getValue());
        }
        return newValue != null;
    }

    @Override
    public boolean trySet(Double[] newValue) {
        // Validation runs first, so setValue is reached only for accepted arrays. The result is
        // false when either step refuses.
        return isValid(newValue) && setValue(newValue);
    }

    @Override
    public boolean tryAdd(Double[] newValue) {
        // Adding is not supported for arrays; the call always returns false and leaves the value
        // unchanged.
        return false;
    }

    @Override
    public boolean trySetString(String newValue) {
        // Text that fails to parse gives false and leaves the value untouched. For example, "1,
        // 2.5,3" becomes {1.0, 2.5, 3.0} and then goes through trySet.
        Double[] parsed = parse(newValue);
        return parsed != null && trySet(parsed);
    }

    @Override
    public boolean isValidString(String newValue) {
        Double[] parsed = parse(newValue);
        return parsed != null && isValid(parsed);
    }

    private static Double[] parse(String s) {
        try {
            // split(",") drops trailing empty parts, so "1,2," gives two numbers. "1,,2" or ""
            // yields an empty part, and Double.valueOf throws on it, which makes the result null.
            // A null s throws NullPointerException, which is not caught here.
            String[] parts = s.split(",");
            Double[] ret = new Double[parts.length];
            for (int i = 0; i < parts.length; i++) {
                ret[i] = Double.valueOf(parts[i].trim());
            }
            return ret;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void writeValueField(String fieldName, Double[] value, JsonGenerator jgen) throws IOException {
        jgen.writeFieldName(fieldName);
        // The value is written as a JSON array of numbers under the field name, not as the comma
        // text that parse reads.
        writeArrayField(value, jgen);
    }

    @Override
    protected void writeArrayField(Double[] value, JsonGenerator jgen) throws IOException {
        jgen.writeStartArray();
        for (Double d : value) {
            jgen.writeNumber(d);
        }
        jgen.writeEndArray();
    }

    @Override
    protected Double[] readValueField(JsonNode node, ObjectMapper mapper) throws JsonProcessingException {
        // Jackson maps a JSON number array directly to Double[].
        return mapper.treeToValue(node, Double[].class);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected SelectableValue<Double[]>[] readAllowedValueArray(JsonNode node, ObjectMapper mapper)
            throws JsonProcessingException {
        // Each element of the allowed-values array must itself be a number array, and it becomes a
        // selectable value with no key or UI text. Unlike RangedNumberValue, object elements
        // carrying a key and uiValue are not read here.
        SelectableValue<Double[]>[] ret = new SelectableValue[node.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = createAsSelectableValue(readValueField(node.get(i), mapper));
        }
        return ret;
    }

    @Override
    protected SelectableValue<Double[]> createAsSelectableValue(Double[] val) {
        return new SelectableValue<Double[]>(val, null, null);
    }

    /**
     * Arrays take no bounds, so any min or max given for this value is ignored.
     */
    @Override
    protected void initWithRange(Number min, Number max) {
    }
}
