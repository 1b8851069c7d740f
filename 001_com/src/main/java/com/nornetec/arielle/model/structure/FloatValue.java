package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMultimap;

import java.io.IOException;

/**
 * A decimal number setting, optionally limited to a range.
 */
public class FloatValue extends AbstractValueSet<Double> {
    private Number min;
    private Number max;

    public FloatValue() {
        this(null, null, false, ImmutableMultimap.<String, SelectableValue<Double>>of());
    }

    public FloatValue(Double value, Double disabledValue, boolean immutable,
            ImmutableMultimap<String, SelectableValue<Double>> allowedValues) {
        super(value, disabledValue, immutable, allowedValues, "allowedValues");
    }

    @Override
    public ValueSet<Double> copy() {
        FloatValue ret = new FloatValue(getValue(), disabledValue, isImmutable(), getAllAllowedValues());
        ret.min = min;
        ret.max = max;
        return ret;
    }

    @Override
    public ValueSet<Double> copyMutable() {
        FloatValue ret = new FloatValue(getValue(), disabledValue, false, getAllAllowedValues());
        ret.min = min;
        ret.max = max;
        return ret;
    }

    @Override
    public ValuePrototype getValuePrototype() {
        return ValuePrototype.FLOAT;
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
    public boolean isValid(Double newValue) {
        if (newValue != null && !isImmutable()
                && ((min != null && newValue.doubleValue() < min.doubleValue())
                || (max != null && newValue.doubleValue() > max.doubleValue()))) {
            return false;
        }
        return super.isValid(newValue);
    }

    @Override
    public boolean trySet(Double newValue) {
        return newValue != null && setValue(newValue);
    }

    @Override
    public boolean tryAdd(Double newValue) {
        return false;
    }

    @Override
    public boolean trySetString(String newValue) {
        Double parsed = parse(newValue);
        return parsed != null && trySet(parsed);
    }

    @Override
    public boolean isValidString(String newValue) {
        Double parsed = parse(newValue);
        return parsed != null && isValid(parsed);
    }

    private static Double parse(String s) {
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void writeValueField(String fieldName, Double value, JsonGenerator jgen) throws IOException {
        jgen.writeFieldName(fieldName);
        writeArrayField(value, jgen);
    }

    @Override
    protected void writeArrayField(Double value, JsonGenerator jgen) throws IOException {
        jgen.writeNumber(value);
    }

    @Override
    protected Double readValueField(JsonNode node, ObjectMapper mapper) throws JsonProcessingException {
        return mapper.treeToValue(node, Double.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected SelectableValue<Double>[] readAllowedValueArray(JsonNode node, ObjectMapper mapper)
            throws JsonProcessingException {
        SelectableValue<Double>[] ret = new SelectableValue[node.size()];
        for (int i = 0; i < ret.length; i++) {
            JsonNode element = node.get(i);
            ret[i] = element.isObject()
                    ? new SelectableValue<Double>(readValueField(element.get("value"), mapper),
                            element.path("key").textValue(), element.path("uiValue").textValue())
                    : createAsSelectableValue(readValueField(element, mapper));
        }
        return ret;
    }

    @Override
    protected SelectableValue<Double> createAsSelectableValue(Double val) {
        return new SelectableValue<Double>(val, null, null);
    }

    @Override
    protected void initWithRange(Number min, Number max) {
        this.min = min;
        this.max = max;
    }
}
