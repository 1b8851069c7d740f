package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

/**
 * A setting's value together with the values it may take (allowed values, a range) and whether it
 * may change at all.
 */
public interface ValueSet<T> {
    T getValue();

    boolean isValid();

    boolean isValid(T value);

    ImmutableList<SelectableValue<T>> getAllowedValues();

    /**
     * Once immutable, a value set stays so; returns the resulting state.
     */
    boolean setImmutable(boolean immutable);

    boolean isImmutable();

    boolean isRanged();

    Number getMinValue();

    Number getMaxValue();

    void writeJson(String caption, JsonGenerator jgen) throws IOException;

    ValueSet<T> copy();

    ValueSet<T> copyMutable();

    ValuePrototype getValuePrototype();

    boolean trySet(T value);

    boolean tryAdd(T value);

    boolean trySetString(String value);

    boolean isValidString(String value);
}
