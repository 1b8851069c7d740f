/*
 * The shared base for Double and Integer settings that may carry a minimum and a maximum.
 * AbstractValueSet holds the value, the immutability flag and the allowed values. This class adds
 * the optional bounds, copies that keep them, text parsing through the subclass's parseNumber, and
 * JSON reads of single numbers and of allowed-value lists. The bounds arrive through
 * initWithRange, not through the constructor.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMultimap;

import java.io.IOException;

/**
 * A number setting, optionally limited to a range: what FloatValue and IntegerValue share.
 */
abstract class RangedNumberValue<T extends Number> extends AbstractValueSet<T> {
    /**
     * The boxed class Jackson converts JSON nodes into when reading values.
     */
    private final Class<T> type;
    /**
     * Either bound may be null, which means no limit on that side. Only initWithRange and
     * copyWithRange set them.
     */
    private Number min;
    private Number max;

    RangedNumberValue(Class<T> type, T value, T disabledValue, boolean immutable,
            ImmutableMultimap<String, SelectableValue<T>> allowedValues) {
        super(value, disabledValue, immutable, allowedValues, "allowedValues");
        this.type = type;
    }

    /** A new value of this kind holding this one's value and allowed values. */
    protected abstract RangedNumberValue<T> newValue(boolean immutable);

    /** The number the text holds; NumberFormatException when it holds none. */
    protected abstract T parseNumber(String s);

    @Override
    public ValueSet<T> copy() {
        return copyWithRange(isImmutable());
    }

    @Override
    public ValueSet<T> copyMutable() {
        return copyWithRange(false);
    }

    /**
     * newValue builds the copy through a constructor that takes no bounds, so the bounds are
     * copied over here. Without this step a copy would lose its range.
     */
    private ValueSet<T> copyWithRange(boolean immutable) {
        RangedNumberValue<T> ret = newValue(immutable);
        ret.min = min;
        ret.max = max;
        return ret;
    }

    @Override
    public boolean isRanged() {
        return min != null || max != null;
    }

    @Override
    public Number getMinValue() {
        return min;
    }

    @Override
    public Number getMaxValue() {
        return max;
    }

    @Override
    public boolean isValid(T newValue) {
        // The range applies only to mutable, non-null values. Bounds are compared as doubles and
        // are inclusive: with min 1 and max 10, 0 fails, 1 and 10 pass, and 10.5 fails. Values
        // that pass the range still go through the base check.
        if (newValue != null && !isImmutable()
                && ((min != null && newValue.doubleValue() < min.doubleValue())
                || (max != null && newValue.doubleValue() > max.doubleValue()))) {
            return false;
        }
        return super.isValid(newValue);
    }

    @Override
    public boolean trySet(T newValue) {
        return newValue != null && setValue(newValue);
    }

    @Override
    public boolean tryAdd(T newValue) {
        // A single number cannot take additions, so the call always returns false.
        return false;
    }

    @Override
    public boolean trySetString(String newValue) {
        T parsed = parse(newValue);
        return parsed != null && trySet(parsed);
    }

    @Override
    public boolean isValidString(String newValue) {
        T parsed = parse(newValue);
        return parsed != null && isValid(parsed);
    }

    private T parse(String s) {
        try {
            // Surrounding spaces are trimmed first, so " 42 " parses. Text that is not a number
            // gives null instead of an exception, while null text throws NullPointerException.
            return parseNumber(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void writeValueField(String fieldName, T value, JsonGenerator jgen) throws IOException {
        jgen.writeFieldName(fieldName);
        writeArrayField(value, jgen);
    }

    @Override
    protected T readValueField(JsonNode node, ObjectMapper mapper) throws JsonProcessingException {
        // Jackson converts the node to the boxed type, for example Integer for IntegerValue.
        return mapper.treeToValue(node, type);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected SelectableValue<T>[] readAllowedValueArray(JsonNode node, ObjectMapper mapper)
            throws JsonProcessingException {
        SelectableValue<T>[] ret = new SelectableValue[node.size()];
        for (int i = 0; i < ret.length; i++) {
            JsonNode element = node.get(i);
            // An allowed value may be a bare number or an object with "value", "key" and "uiValue"
            // fields. For example, {"value":4,"key":"k","uiValue":"Four"} keeps its key and UI
            // text, while a bare 4 gets neither. A missing key or uiValue reads as null through
            // path.
            ret[i] = element.isObject()
                    ? new SelectableValue<T>(readValueField(element.get("value"), mapper),
                            element.path("key").textValue(), element.path("uiValue").textValue())
                    : createAsSelectableValue(readValueField(element, mapper));
        }
        return ret;
    }

    @Override
    protected SelectableValue<T> createAsSelectableValue(T val) {
        return new SelectableValue<T>(val, null, null);
    }

    @Override
    protected void initWithRange(Number min, Number max) {
        // Stores the bounds that isValid and isRanged use; either may be null for an open side.
        this.min = min;
        this.max = max;
    }
}
