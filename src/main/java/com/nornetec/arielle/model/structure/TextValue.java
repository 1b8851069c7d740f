/*
 * A text setting built on AbstractValueSet, which receives the allowed-value map under the name
 * "allowedValues". The string is written to JSON as a plain string and read back the same way.
 * Strings from outside pass through parse unchanged, so trySetString and isValidString behave like
 * trySet and isValid except that they refuse null. A text value has no range, and it cannot take
 * added values.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMultimap;

import java.io.IOException;

/**
 * A text setting.
 */
public class TextValue extends AbstractValueSet<String> {

    /**
     * Defaults are no value, no disabled value, mutable, and no allowed values.
     */
    public TextValue() {
        this(null, null, false, ImmutableMultimap.<String, SelectableValue<String>>of());
    }

    public TextValue(String value, String disabledValue, boolean immutable,
            ImmutableMultimap<String, SelectableValue<String>> allowedValues) {
        super(value, disabledValue, immutable, allowedValues, "allowedValues");
    }

    @Override
    public ValueSet<String> copy() {
        // Keeps this value set's immutable flag. copyMutable below makes the same copy with
        // immutable forced to false.
        TextValue ret = new TextValue(getValue(), disabledValue, isImmutable(), getAllAllowedValues());
        return ret;
    }

    @Override
    public ValueSet<String> copyMutable() {
        TextValue ret = new TextValue(getValue(), disabledValue, false, getAllAllowedValues());
        return ret;
    }

    @Override
    public ValuePrototype getValuePrototype() {
        return ValuePrototype.TEXT;
    }

    @Override
    public boolean trySet(String newValue) {
        // Null is refused before setValue is reached. Otherwise the result is whatever setValue
        // reports.
        return newValue != null && setValue(newValue);
    }

    @Override
    public boolean tryAdd(String newValue) {
        // A text value holds a single string, so adding to it always fails.
        return false;
    }

    @Override
    public boolean trySetString(String newValue) {
        String parsed = parse(newValue);
        return parsed != null && trySet(parsed);
    }

    @Override
    public boolean isValidString(String newValue) {
        String parsed = parse(newValue);
        return parsed != null && isValid(parsed);
    }

    /**
     * Text needs no conversion, so this parse fails only on null.
     */
    private static String parse(String s) {
        return s;
    }

    @Override
    protected void writeValueField(String fieldName, String value, JsonGenerator jgen) throws IOException {
        jgen.writeFieldName(fieldName);
        writeArrayField(value, jgen);
    }

    @Override
    protected void writeArrayField(String value, JsonGenerator jgen) throws IOException {
        jgen.writeString(value);
    }

    @Override
    protected String readValueField(JsonNode node, ObjectMapper mapper) throws JsonProcessingException {
        // Jackson converts the node to a String, and conversion failures surface as
        // JsonProcessingException.
        return mapper.treeToValue(node, String.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected SelectableValue<String>[] readAllowedValueArray(JsonNode node, ObjectMapper mapper)
            throws JsonProcessingException {
        // Each element is either an object with "value", "key" and "uiValue" fields, or a bare
        // value that gets no key and no UI text. For example, ["a", {"value":"b","key":"k"}] gives
        // (a, null, null) and (b, k, null), because path returns a missing node whose textValue is
        // null. The array is created raw because Java cannot create generic arrays, hence the
        // unchecked warning.
        SelectableValue<String>[] ret = new SelectableValue[node.size()];
        for (int i = 0; i < ret.length; i++) {
            JsonNode element = node.get(i);
            ret[i] = element.isObject()
                    ? new SelectableValue<String>(readValueField(element.get("value"), mapper),
                            element.path("key").textValue(), element.path("uiValue").textValue())
                    : createAsSelectableValue(readValueField(element, mapper));
        }
        return ret;
    }

    @Override
    protected SelectableValue<String> createAsSelectableValue(String val) {
        return new SelectableValue<String>(val, null, null);
    }

    @Override
    protected void initWithRange(Number min, Number max) {
    }
}
