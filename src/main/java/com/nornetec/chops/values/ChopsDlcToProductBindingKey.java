/*
 * Names a DLC without its version and is written to JSON as a bare string.
 */
package com.nornetec.chops.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A DLC as a product binds it: by name, whatever its version.
 */
public final class ChopsDlcToProductBindingKey {

    private final String name;

    @JsonCreator
    public ChopsDlcToProductBindingKey(String name) {
        this.name = name;
    }

    @JsonValue
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Different versions of one DLC give equal binding keys.
        return o instanceof ChopsDlcToProductBindingKey && name.equals(((ChopsDlcToProductBindingKey) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
