/*
 * Identifies which test-and-preset types and which preset a block of result types belongs to, as
 * read from JSON through its creator. The given list is copied into an immutable set with null
 * entries dropped, and equality and hashing use both the set and the preset.
 */
package com.nornetec.arielle.model.testdb.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.google.common.collect.ImmutableSet;

import java.util.List;

/**
 * Contains list of {@link TestAndPresetType}s and a {@link Preset} to define which result types belong to what.
 *
 */
public class TestDbResultTypeGroupKey {

  private final ImmutableSet<TestAndPresetType> testAndPresetTypes;
  private final Preset preset;

  @JsonCreator
  TestDbResultTypeGroupKey(@JsonProperty("testAndPresetTypes") List<TestAndPresetType> testAndPresetTypes,
                           @JsonProperty("preset") Preset preset) {
    ImmutableSet.Builder<TestAndPresetType> builder = new ImmutableSet.Builder<TestAndPresetType>();
    // Null entries are skipped and duplicates collapse, so [A, null, A] becomes {A} in first-seen
    // order; the list itself must not be null, or the loop throws NullPointerException.
    for (TestAndPresetType tapt : testAndPresetTypes) {
      if (tapt != null) {
        builder.add(tapt);
      }
    }
    this.testAndPresetTypes = builder.build();
    this.preset = preset;
  }

  public ImmutableSet<TestAndPresetType> getTestAndPresetTypes() {
    return testAndPresetTypes;
  }

  public Preset getPreset() {
    return preset;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof TestDbResultTypeGroupKey)) return false;
    TestDbResultTypeGroupKey other = (TestDbResultTypeGroupKey) o;
    // Presets are compared by reference, not with equals.
    if (preset != other.preset) return false;
    if (!testAndPresetTypes.equals(other.testAndPresetTypes)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Combines the set hash and the preset hash with multiplier 31, covering the same two fields
    // that equals compares.
    return testAndPresetTypes.hashCode()*31 + preset.hashCode();
  }
}
