package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.nornetec.arielle.model.types.SettingType;

import java.util.Map;

/**
 * Computes a setting's value from the run environment (EnvironmentValueSource).
 */
@JsonDeserialize(as = EnvironmentValueSource.class)
public abstract class ValueSource {

    public abstract Object valueFor(Object original, Map<SettingType, String> envMap);

    public abstract SettingType getComparisonValueFromEnv();

    /**
     * The environment's string read as the original value's type; the original when there is no
     * environment value.
     */
    protected Object convertType(Object original, String envValue) {
        if (envValue == null) {
            return original;
        }
        if (original instanceof Integer) {
            return Integer.valueOf(envValue);
        } else if (original instanceof Double) {
            return Double.valueOf(envValue);
        } else if (original instanceof Boolean) {
            return Boolean.valueOf(envValue);
        }
        return envValue;
    }

    /**
     * The environment value of the comparison setting, converted, else the original.
     */
    protected Object valueOrOverride(Object original, Map<SettingType, String> envMap) {
        SettingType type = getComparisonValueFromEnv();
        return type == null ? original : convertType(original, envMap.get(type));
    }
}
