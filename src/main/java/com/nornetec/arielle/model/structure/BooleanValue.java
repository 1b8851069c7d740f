/*
 * Boolean setting value. It maps text forms to true or false through trySetString and
 * isValidString and passes them to the inherited validation and setValue. It has no range, cannot
 * add elements, and reads and writes plain JSON booleans.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;

import java.io.IOException;
import java.util.Locale;

public class BooleanValue extends AbstractValueSet<Boolean> {

    public BooleanValue() {
        // A default instance is mutable with no allowed values, so it accepts any non-null boolean
        // until readJson fills it.
        this(null, false, ImmutableList.<SelectableValue<Boolean>>of());
    }

    public BooleanValue(Boolean value, boolean immutable, ImmutableList<SelectableValue<Boolean>> allowedValues) {
        // The list is stored under the key "allowedValues", which is also the set in force, so
        // writeJson omits valueSetName for such instances.
        this(value, null, immutable, new ImmutableMultimap.Builder<String, SelectableValue<Boolean>>()
                .putAll("allowedValues", allowedValues)
                .build());

    }

    public BooleanValue(Boolean value, Boolean disabledValue, boolean immutable,
            ImmutableMultimap<String, SelectableValue<Boolean>> allowedValues) {
        super(value, disabledValue, immutable, allowedValues, "allowedValues");
    }

    @Override
    public ValueSet<Boolean> copy() {
        return new BooleanValue(getValue(), this.disabledValue, isImmutable(), getAllAllowedValues());
    }

    @Override
    public ValueSet<Boolean> copyMutable() {
        // Because setImmutable cannot clear the flag, copying with false is how a writable
        // instance is obtained from an immutable one.
        return new BooleanValue(getValue(), this.disabledValue, false, getAllAllowedValues());
    }

    @JsonValue
    public String toEncodedValue() {
        // Jackson serializes the object as this string, for example "true,false" for a mutable
        // instance whose value is true.
        return getValue() + "," + isImmutable();
    }

    @Override
    public ValuePrototype getValuePrototype() {
        return ValuePrototype.BOOLEAN;
    }

    @Override
    public boolean trySetString(String newValue) {
        // Matching is case-insensitive with a fixed locale, so "TRUE" or "Yes" work. Unrecognised
        // text returns false without changing the value, and a null string throws.
        switch (newValue.toLowerCase(Locale.ROOT)) {
            case "1":
            case "true":
            case "yes":
                return trySet(true);
            case "0":
            case "false":
            case "no":
                return trySet(false);
        }
        return false;
    }

    @Override
    public boolean isValidString(String newValue) {
        // Accepts the same spellings as trySetString but only checks isValid, without storing
        // anything.
        switch (newValue.toLowerCase(Locale.ROOT)) {
            case "1":
            case "true":
            case "yes":
                return isValid(true);
            case "0":
            case "false":
            case "no":
                return isValid(false);
        }
        return false;
    }

    @JsonIgnore
    @Override
    public boolean trySet(Boolean newValue) {
        if (newValue == null) {
            return false;
        }
        return setValue(newValue);
    }

    @JsonIgnore
    @Override
    public boolean tryAdd(Boolean val) {
        // Adding always fails for a boolean.
        return false;
    }

    @Override
    protected void writeValueField(String fieldName, Boolean value, JsonGenerator jgen) throws IOException {
        jgen.writeBooleanField(fieldName, value);
    }

    @Override
    protected void writeArrayField(Boolean value, JsonGenerator jgen) throws IOException {
        jgen.writeBoolean(value);
    }

    @Override
    protected Boolean readValueField(JsonNode node, ObjectMapper mapper) throws JsonProcessingException {
        // Jackson's booleanValue returns false for any non-boolean node, so a textual or numeric
        // value reads as false.
        return node.booleanValue();
    }

    @Override
    protected SelectableValue<Boolean> createAsSelectableValue(Boolean val) {
        return new SelectableValue<Boolean>(val, null, null);
    }

    @Override
    protected SelectableValue<Boolean>[] readAllowedValueArray(JsonNode node, ObjectMapper mapper) throws
            JsonProcessingException {
        return mapper.treeToValue(node, SelectableValue[].class);
    }

    @Override
    protected void initWithRange(Number min, Number max) {
        //No range values
    }

}
