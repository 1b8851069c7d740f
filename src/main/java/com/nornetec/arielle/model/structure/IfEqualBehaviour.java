/*
 * A mutable holder of a comparison value and the setting types it acts on, filled through its
 * setters. equals and hashCode both use both fields. Changing a field after an instance is stored
 * in a hash-based collection makes it unreachable there.
 */
package com.nornetec.arielle.model.structure;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.types.SettingType;

/**
 * Enables or disables the target settings when a setting equals the value.
 */
public final class IfEqualBehaviour {
    private Object value;
    private ImmutableList<SettingType> targets;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public ImmutableList<SettingType> getTargets() {
        return targets;
    }

    public void setTargets(ImmutableList<SettingType> targets) {
        this.targets = targets;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IfEqualBehaviour)) {
            return false;
        }
        IfEqualBehaviour that = (IfEqualBehaviour) o;
        // Objects.equals treats two nulls as equal, so instances with no fields set are equal. The
        // value is compared with its own equals, so an Integer 1 and a Long 1 differ.
        return java.util.Objects.equals(value, that.value) && java.util.Objects.equals(targets, that.targets);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(value, targets);
    }
}
