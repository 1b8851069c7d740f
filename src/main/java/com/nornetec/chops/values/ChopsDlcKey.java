/*
 * Value key for one DLC version. It is read from and written to JSON as name and version, and it
 * serves as a sorted-map key.
 */
package com.nornetec.chops.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.Version;
import com.nornetec.chops.types.ChopsManifestKeyType;

/**
 * One version of one DLC; ordered by name, then version.
 */
public final class ChopsDlcKey implements ChopsManifestKey, Comparable<ChopsDlcKey> {

    private final String name;
    private final Version version;

    @JsonCreator
    public ChopsDlcKey(@JsonProperty("name") String name, @JsonProperty("version") Version version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }

    /**
     * Kept out of JSON, so only name and version appear when the key is serialized.
     */
    @JsonIgnore
    public ChopsDlcToProductBindingKey getChopsDlcToProductBindingKey() {
        // The version is dropped, so every version of a DLC maps to the same binding key.
        return new ChopsDlcToProductBindingKey(name);
    }

    @Override
    public ChopsManifestKeyType getType() {
        return ChopsManifestKeyType.DLC;
    }

    @Override
    public int compareTo(ChopsDlcKey o) {
        int c = name.compareTo(o.name);
        // Sorting by name first keeps all versions of one DLC next to each other in a TreeMap,
        // with the lower version first.
        return c != 0 ? c : version.compareTo(o.version);
    }

    @Override
    public boolean equals(Object o) {
        // Defined through compareTo, so sorted and hashed collections agree on which keys are
        // equal.
        return o instanceof ChopsDlcKey && compareTo((ChopsDlcKey) o) == 0;
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + version.hashCode();
    }

    @Override
    public String toString() {
        // For example, name foo gives foo@ followed by the version's string form.
        return name + "@" + version;
    }
}
