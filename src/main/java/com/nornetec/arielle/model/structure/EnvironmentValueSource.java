/*
 * Converts an original value using entries from an environment map keyed by SettingType. When
 * array is set, element i is converted with the entry for array[i]; otherwise the inherited
 * valueOrOverride decides the result.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.types.SettingType;

import java.util.Map;

/**
 * The EnvironmentValueSource takes a value, or each element of an array value, from the environment map
 */
public class EnvironmentValueSource extends ValueSource {

    @JsonProperty
    SettingType[] array;

    @JsonProperty
    SettingType comparisonValueFromEnv;

    @JsonProperty
    Object value;

    public EnvironmentValueSource() {
    }

    @Override
    public Object valueFor(Object original, Map<SettingType, String> envMap) {
        Object toReturn = null;

        //For array values, convert each element using its own environment entry
        if (array != null) {
            // original must be an object array at least array.length long. The result keeps the
            // runtime element type, so an Integer[] input gives a new Integer[array.length].
            Object[] originalArray = (Object[]) original;
            if (originalArray instanceof Integer[]) {
                toReturn = new Integer[array.length];
            } else if (originalArray instanceof Double[]) {
                toReturn = new Double[array.length];
            } else if (originalArray instanceof String[]) {
                toReturn = new String[array.length];
            }
            else if (originalArray instanceof Object[]) {
                toReturn = new Object[array.length];
            }
            // A SettingType absent from envMap passes null to convertType for that element.
            for (int i = 0; i < array.length; i++) {
                ((Object[]) toReturn)[i] = convertType(originalArray[i], envMap.get(array[i]));
            }
        } else {
            toReturn = valueOrOverride(original, envMap);
        }

        return toReturn;
    }

    @Override
    public SettingType getComparisonValueFromEnv() {
        return comparisonValueFromEnv;
    }

}
