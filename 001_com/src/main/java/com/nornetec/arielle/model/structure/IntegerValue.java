package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMultimap;

import java.io.IOException;

/**
 * A whole number setting, optionally limited to a range.
 */
public class IntegerValue extends AbstractValueSet<Integer> {
    private Number min;
    private Number max;

    public IntegerValue() {
        this(null, null, false, ImmutableMultimap.<String, SelectableValue<Integer>>of());
    }

    public IntegerValue(Integer value, Integer disabledValue, boolean immutable,
            ImmutableMultimap<String, SelectableValue<Integer>> allowedValues) {
        super(value, disabledValue, immutable, allowedValues, "allowedValues");
    }

    @Override
    public ValueSet<Integer> copy() {
        IntegerValue ret = new IntegerValue(getValue(), disabledValue, isImmutable(), getAllAllowedValues());
        ret.min = min;
        ret.max = max;
        return ret;
    }

    @Override
    public ValueSet<Integer> copyMutable() {
        IntegerValue ret = new IntegerValue(getValue(), disabledValue, false, getAllAllowedValues());
        ret.min = min;
        ret.max = max;
        return ret;
    }

    @Override
    public ValuePrototype getValuePrototype() {
        return ValuePrototype.INTEGER;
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
    public boolean isValid(Integer newValue) {
        if (newValue != null && !isImmutable()
                && ((min != null && newValue.doubleValue() < min.doubleValue())
                || (max != null && newValue.doubleValue() > max.doubleValue()))) {
            return false;
        }
        return super.isValid(newValue);
    }

    @Override
    public boolean trySet(Integer newValue) {
        return newValue != null && setValue(newValue);
    }

    @Override
    public boolean tryAdd(Integer newValue) {
        return false;
    }

    @Override
    public boolean trySetString(String newValue) {
        Integer parsed = parse(newValue);
        return parsed != null && trySet(parsed);
    }

    @Override
    public boolean isValidString(String newValue) {
        Integer parsed = parse(newValue);
        return parsed != null && isValid(parsed);
    }

    private static Integer parse(String s) {
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void writeValueField(String fieldName, Integer value, JsonGenerator jgen) throws IOException {
        jgen.writeFieldName(fieldName);
        writeArrayField(value, jgen);
    }

    @Override
    protected void writeArrayField(Integer value, JsonGenerator jgen) throws IOException {
        jgen.writeNumber(value);
    }

    @Override
    protected Integer readValueField(JsonNode node, ObjectMapper mapper) throws JsonProcessingException {
        return mapper.treeToValue(node, Integer.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected SelectableValue<Integer>[] readAllowedValueArray(JsonNode node, ObjectMapper mapper)
            throws JsonProcessingException {
        SelectableValue<Integer>[] ret = new SelectableValue[node.size()];
        for (int i = 0; i < ret.length; i++) {
            JsonNode element = node.get(i);
            ret[i] = element.isObject()
                    ? new SelectableValue<Integer>(readValueField(element.get("value"), mapper),
                            element.path("key").textValue(), element.path("uiValue").textValue())
                    : createAsSelectableValue(readValueField(element, mapper));
        }
        return ret;
    }

    @Override
    protected SelectableValue<Integer> createAsSelectableValue(Integer val) {
        return new SelectableValue<Integer>(val, null, null);
    }

    @Override
    protected void initWithRange(Number min, Number max) {
        this.min = min;
        this.max = max;
    }
}
