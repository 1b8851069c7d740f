/*
 * A key that identifies a result-type group by a set of test-and-preset types and a preset.
 * Jackson builds it, and it is compared by content, so it can serve as a hash key.
 */
package com.nornetec.arielle.model.testdb;

import com.google.common.collect.ImmutableSet;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.TestAndPresetType;

class TestDbResultTypeGroupKey {

    private final ImmutableSet<TestAndPresetType> testAndPresetTypes;
    private final Preset preset;

    @JsonCreator
    TestDbResultTypeGroupKey(
            @JsonProperty("testAndPresetTypes") ImmutableSet<TestAndPresetType> testAndPresetTypes,
            @JsonProperty("preset") Preset preset) {
        this.testAndPresetTypes = testAndPresetTypes;
        this.preset = preset;
    }

    public ImmutableSet<TestAndPresetType> getTestAndPresetTypes() {
        return testAndPresetTypes;
    }

    public Preset getPreset() {
        return preset;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TestDbResultTypeGroupKey)) {
            return false;
        }

        TestDbResultTypeGroupKey key = (TestDbResultTypeGroupKey) other;

        // The preset is compared by reference and the type sets with Set.equals, so two sets with
        // the same members in any order match.
        return this.preset == key.preset &&
                this.testAndPresetTypes.equals(key.testAndPresetTypes);
    }

    @Override
    public int hashCode() {
        int result = testAndPresetTypes.hashCode();
        // Combines the two hashes as 31 * setHash + presetHash, which stays consistent with
        // equals.
        result = 31 * result + preset.hashCode();
        return result;
    }
}
