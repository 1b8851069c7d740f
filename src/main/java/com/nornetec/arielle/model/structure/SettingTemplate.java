/*
 * A setting template pairs a setting type with a value set and an optional change behaviour, and
 * the nested Deserializer reads it from JSON. Reads of the value go to the value set. copy
 * duplicates the value set but keeps the same type and change behaviour, and toModelSetting turns
 * the current value into a ConcreteSetting.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.types.SettingType;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * A setting as the product database defines it: its default value and the values it may take.
 * In JSON it is an object whose first field is the setting's name with its value, followed by
 * the value set's fields (see AbstractValueSet.readJson) and an optional "onChange".
 */
@JsonDeserialize(using = SettingTemplate.Deserializer.class)
public class SettingTemplate {
    private final SettingType type;
    private final ValueSet<Object> valueSet;
    private final ChangeBehaviour onChange;

    @SuppressWarnings("unchecked")
    public SettingTemplate(SettingType type, ValueSet<?> valueSet, ChangeBehaviour onChange) {
        this.type = type;
        // The unchecked cast lets one field hold value sets of any element type. Values given to
        // it later must match the set's real type; a mismatch fails only where the set uses the
        // value.
        this.valueSet = (ValueSet<Object>) valueSet;
        this.onChange = onChange;
    }

    public SettingType getType() {
        return type;
    }

    public ValueSet<Object> getValueSet() {
        return valueSet;
    }

    public ChangeBehaviour getOnChange() {
        return onChange;
    }

    public boolean isImmutable() {
        return valueSet.isImmutable();
    }

    public Object getValue() {
        return valueSet.getValue();
    }

    public String getStringValue() {
        // Goes through a new ConcreteSetting, so the text form is whatever that class produces for
        // this type and value.
        return toModelSetting().getStringValue();
    }

    public SettingTemplate copy() {
        // Only the value set is copied; the original and the copy share the same change behaviour
        // object.
        return new SettingTemplate(type, valueSet.copy(), onChange);
    }

    public ConcreteSetting toModelSetting() {
        return new ConcreteSetting(type, valueSet.getValue());
    }

    @Override
    public String toString() {
        return type + "=" + valueSet;
    }

    public static class Deserializer extends JsonDeserializer<SettingTemplate> {
        @Override
        public SettingTemplate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            ObjectMapper mapper = (ObjectMapper) p.getCodec();
            JsonNode node = mapper.readTree(p);
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            // The first field must be the setting's name, so field order matters in the JSON. An
            // empty object makes next throw NoSuchElementException.
            Map.Entry<String, JsonNode> first = fields.next();
            SettingType type = SettingType.get(first.getKey());
            // Names that SettingType does not recognise stop the read with an exception rather
            // than being skipped.
            if (type == SettingType.UNKNOWN) {
                throw new IllegalArgumentException("Unknown setting " + first.getKey());
            }
            // The same iterator, already past the name, is passed on, so the value set receives
            // the name's value and the fields after it.
            ValueSet<?> valueSet = AbstractValueSet.constructValueSetFrom(fields, mapper, first.getValue());
            // onChange is read from the whole node, so its position among the fields does not
            // matter. Without it the behaviour is null.
            ChangeBehaviour onChange = node.has("onChange")
                    ? mapper.treeToValue(node.get("onChange"), ChangeBehaviour.class) : null;
            return new SettingTemplate(type, valueSet, onChange);
        }
    }
}
