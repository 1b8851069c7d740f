/*
 * Hashable key pairing a benchmark test family with a preset. Equality compares both fields by
 * reference, hashing mixes their hash codes, and toString joins their short names with a hyphen.
 */
package com.nornetec.arielle.model.types.internal;

import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;

public final class TestAndPresetKey {

    /**
     * Public but final, so the pair cannot change after construction and its hash stays stable
     * while it is stored in a map or set.
     */
    public final BenchmarkTestFamily benchmarkTestFamily;
    public final Preset preset;

    public TestAndPresetKey(BenchmarkTestFamily benchmarkTestFamily, Preset preset) {
        this.benchmarkTestFamily = benchmarkTestFamily;
        this.preset = preset;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((benchmarkTestFamily == null) ? 0 : benchmarkTestFamily.hashCode());
        result = prime * result + ((preset == null) ? 0 : preset.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TestAndPresetKey other = (TestAndPresetKey) obj;
        if (benchmarkTestFamily != other.benchmarkTestFamily)
            return false;
        if (preset != other.preset)
            return false;
        return true;
    }

    @Override
    public final String toString() {
        // Calls getShortName on both fields, so printing needs both to be non-null; a family short
        // name A and a preset short name B print as A-B.
        return benchmarkTestFamily.getShortName() + "-" + preset.getShortName();
    }
}
