/*
 * Base class for typed setting values. It holds the current value, an optional disabledValue, an
 * immutability flag and named sets of allowed values, and only the set keyed by
 * allowedValueSetInForce is active. Validation runs from isValid through isAllowedValue to
 * getAllowedValues, and setValue stores a value only when the set is mutable and that check
 * passes. writeJson and readJson mirror each other as a flat run of fields. constructValueSetFrom
 * picks the subclass from the JSON type of the current value, then hands the remaining fields to
 * readJson, while subclasses supply type-specific reading, writing, range setup and
 * SelectableValue construction.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractValueSet<T> implements ValueSet<T> {
    protected T value;
    protected T disabledValue;

    /**
     * One-way flag: setImmutable can turn it on but never back off.
     */
    private boolean immutable;

    /**
     * Keys name alternative allowed-value sets; only the entries under allowedValueSetInForce are
     * used for validation, but every set is written to JSON.
     */
    protected ImmutableMultimap<String, SelectableValue<T>> allowedValues;

    protected String allowedValueSetInForce;

    public AbstractValueSet(T value, T disabledValue, boolean immutable,
            ImmutableMultimap<String, SelectableValue<T>> allowedValues, String allowedValueSetInForce) {
        this.value = value;
        this.disabledValue = disabledValue;
        this.immutable = immutable;
        this.allowedValues = allowedValues;
        this.allowedValueSetInForce = allowedValueSetInForce;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    @JsonIgnore
    public final boolean isValid() {
        return isValid(getValue());
    }

    @Override
    public ImmutableList<SelectableValue<T>> getAllowedValues() {
        // A key with no entries, or one that is absent, yields an empty list, which isAllowedValue
        // treats as allowing everything.
        return ImmutableList.copyOf(allowedValues.get(allowedValueSetInForce));
    }

    public ImmutableMultimap<String, SelectableValue<T>> getAllAllowedValues() {
        return allowedValues;
    }

    public boolean isAllowedValue(T value) {
        ImmutableList<SelectableValue<T>> allowedValues = getAllowedValues();
        // No active allowed set means no restriction, so any value passes here.
        if (allowedValues.isEmpty()) {
            return true;
        } else {
            // The raw value is wrapped with createAsSelectableValue so it can be looked up among
            // the SelectableValue entries.
            return allowedValues.contains(createAsSelectableValue(value));
        }
    }

    @Override
    @JsonIgnore
    public boolean isValid(T value) {
        if (value == null) {
            return false;
        }
        boolean allowed = isAllowedValue(value);
        //If already set, allowed again
        if (value.equals(getValue()) && allowed) {
            return true;
        }
        //allowed but we cannot change
        if (isImmutable() == true) {
            return false;
        }
        return allowed;
    }

    @Override
    public boolean setImmutable(boolean immutable) {
        // ORing keeps an immutable set immutable: calling setImmutable(false) on one returns true
        // and changes nothing.
        this.immutable = immutable || this.immutable;
        return this.immutable;
    }

    @Override
    public boolean isRanged() {
        return false;
    }

    @Override
    public Number getMaxValue() {
        return null;
    }

    @Override
    public Number getMinValue() {
        return null;
    }

    /**
     * Sets a new core value of type T if the ValueSet is mutable and the value is valid.
     *
     * @param newValue the value to set
     * @return true if the value was set
     */

    protected boolean setValue(T newValue) {
        // isValid still accepts the current value on an immutable set, so this explicit flag check
        // is what keeps even that value from being written.
        if (this.immutable == false && isValid(newValue)) {
            this.value = newValue;
            return true;
        }
        return false;
    }

    @Override
    public boolean isImmutable() {
        return immutable;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [value=" + value + ", immutable=" + immutable + "]";
    }

    @SuppressWarnings("unchecked")
    @Override
    public void writeJson(String caption, JsonGenerator jgen)
            throws IOException {
        // Write the current value
        writeValueField(caption, value, jgen);
        if (disabledValue != null) {
            writeValueField("disabledValue", disabledValue, jgen);
        }

        //Do keys as array to sort quickly
        List<String> allowedKeys = Lists.newArrayList(allowedValues.keySet());
        // Case-insensitive sorting gives a fixed field order regardless of multimap key order, for
        // example Alpha, beta, Gamma.
        Collections.<String>sort(allowedKeys, String.CASE_INSENSITIVE_ORDER);
        for (String key : allowedKeys) {
            ImmutableCollection<SelectableValue<T>> values = allowedValues.get(key);
            if (values.size() > 0) {
                jgen.writeArrayFieldStart(key);
                for (SelectableValue<T> allowed : values) {
                    allowed.writeJson(jgen);
                }
                jgen.writeEndArray();
            }
        }

        // The name is written only when it differs from "allowedValues", so a reader that starts
        // from that default name ends up with the same set in force.
        if (!"allowedValues".equals(allowedValueSetInForce)) {
            jgen.writeStringField("valueSetName", allowedValueSetInForce);
        }

        // then write the min and max for ranged settings
        if (isRanged()) {
            writeNumberField(jgen, "min", getMinValue());
            writeNumberField(jgen, "max", getMaxValue());
        }

        // Last write the mutable field if TRUE
        if (!isImmutable()) {
            // mutable is emitted only as true; when readJson finds the field absent, it makes the
            // set immutable.
            jgen.writeBooleanField("mutable", true);
        }
    }


    // Specialized on the value types so write, as text, int, float, etc.
    protected abstract void writeValueField(String fieldName, T value, JsonGenerator jgen) throws
            IOException;

    protected abstract void writeArrayField(T value, JsonGenerator jgen) throws
            IOException;

    @SuppressWarnings("unchecked")
    public void readJson(Iterator<Map.Entry<String, JsonNode>> fields, ObjectMapper mapper, JsonNode currentField) throws
            JsonProcessingException {
        // Allowed sets are gathered into a fresh builder, and once all fields are read they
        // replace whatever allowedValues held before.
        ImmutableMultimap.Builder<String, SelectableValue<T>> builder = new ImmutableMultimap.Builder<>();
        Number min = null;
        Number max = null;
        boolean mutable = false;
        // Read the remaining fields of this setting value
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> e = fields.next();
            String fieldName = e.getKey();
            JsonNode node = e.getValue();
            // Fields may arrive in any order. Each known name fills a local or a field, and
            // repeated array fields with the same name add to one set.
            switch (fieldName) {
                case "disabledValue": {
                    disabledValue = readValueField(node, mapper);
                    break;
                }
                case "min": {
                    min = node.numberValue();
                    break;
                }
                case "max": {
                    max = node.numberValue();
                    break;
                }
                case "mutable": {
                    mutable = node.booleanValue();
                    break;
                }
                case "valueSetName": {
                    allowedValueSetInForce = node.asText();
                    break;
                }
                //Not used must exist in fields being read but safe to skip
                case "group":
                case "onChange":
                case "index":
                case "hidden":
                    break;
                default: {
                    //Any other array field is a named set of allowed values; others are ignored
                    if (node.isArray()) {
                        builder.putAll(fieldName, readAllowedValueArray(node, mapper));
                    }
                }
            }
        }

        // Range setup runs only when at least one bound is present, and the subclass receives null
        // for a missing bound.
        if (min != null || max != null) {
            initWithRange(min, max);
        }

        // mutable defaults to false, so a setting without "mutable": true becomes immutable;
        // because setImmutable only ORs, an instance that is already immutable stays so.
        setImmutable(!mutable);
        allowedValues = builder.build();

        //Setting the current value should work after have created the container
        // Read current value
        value = readValueField(currentField, mapper);
    }

    protected abstract void initWithRange(Number min, Number max);

    private void writeNumberField(JsonGenerator jgen, String field, Number value) throws IOException {
        // Plain write the number as int if able else as double.
        if (value.intValue() == value.doubleValue()) {
            jgen.writeNumberField(field, value.intValue());
        } else {
            jgen.writeNumberField(field, value.doubleValue());
        }
    }

    /**
     * Chooses the subclass from the JSON type of the current value: text, integral number,
     * floating-point number, boolean or array. Object and null nodes raise
     * IllegalArgumentException.
     */
    public static AbstractValueSet constructValueSetFrom(
            Iterator<Map.Entry<String, JsonNode>> fields,
            ObjectMapper mapper, JsonNode currentField) throws JsonProcessingException {
        //Create an empty value of the correct type
        AbstractValueSet<?> value = null;
        if (currentField.isTextual()) {
            value = new TextValue();
        } else if (currentField.isIntegralNumber()) {
            value = new IntegerValue();
        } else if (currentField.isFloatingPointNumber()) {
            value = new FloatValue();
        } else if (currentField.isBoolean()) {
            value = new BooleanValue();
        } else if (currentField.isArray()) {
            //Note, this is a weak check .... but assume that one may later migrate a IntArrayValue to a FloatArrayVale lossless but not the opposite
            boolean isIntArray = true;
            // An array counts as integer only if every element is an int node, so [1, 2] gives
            // IntArrayValue, [1, 2.5] gives FloatArrayValue and an empty array gives
            // IntArrayValue.
            Iterator<JsonNode> elements = currentField.elements();
            while (elements.hasNext()) {
                if (elements.next().isInt() == false) {
                    isIntArray = false;
                    break;
                }
            }
            if (isIntArray) {
                value = new IntArrayValue();
            } else {
                value = new FloatArrayValue();
            }
        }

        if (value == null) {
            throw new IllegalArgumentException("could not decipher value set for the setting node");
        }

        // readJson drains the rest of the caller's field iterator, so the caller cannot reuse it
        // afterwards.
        value.readJson(fields, mapper, currentField);
        return value;
    }

    protected abstract T readValueField(JsonNode node, ObjectMapper mapper) throws JsonProcessingException;

    protected abstract SelectableValue<T>[] readAllowedValueArray(JsonNode node, ObjectMapper mapper) throws
            JsonProcessingException;

    protected abstract SelectableValue<T> createAsSelectableValue(T val);

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any AbstractValueSet subclass is accepted, so the comparison rests on the fields rather
        // than on the concrete class.
        if (other instanceof AbstractValueSet == false) {
            return false;
        }
        AbstractValueSet<T> otherValue = (AbstractValueSet<T>) other;
        // Only immutable, allowedValues and value are compared, and disabledValue and
        // allowedValueSetInForce are left out; hashCode uses the same three fields, so equal
        // instances hash alike.
        if (this.immutable != otherValue.immutable) {
            return false;
        }

        if (allowedValues != null ? !allowedValues.equals(otherValue.allowedValues) :
                otherValue.allowedValues != null) {
            return false;
        }
        if (value != null ? !value.equals(otherValue.value) : otherValue.value != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = allowedValues != null ? allowedValues.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (this.immutable ? 1 : 0);
        return result;
    }

}
