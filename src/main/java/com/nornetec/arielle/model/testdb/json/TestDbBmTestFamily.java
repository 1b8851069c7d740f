/*
 * Holds one family file as Jackson reads it, built through the annotated constructor from its two
 * properties, and read-only after construction.
 */
package com.nornetec.arielle.model.testdb.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * One family file of the test database: its test-and-preset types and the names of the
 * result-type files that hold their results.
 */
public final class TestDbBmTestFamily {
  private final ImmutableList<String> resultTypesResources;
  private final ImmutableList<TestAndPresetType> testAndPresetTypes;

  @JsonCreator
  public TestDbBmTestFamily(@JsonProperty("resultTypesResources") ImmutableList<String> resultTypesResources,
      @JsonProperty("testAndPresetTypes") ImmutableList<TestAndPresetType> testAndPresetTypes) {
    // A family file with no result-type files may omit the property; it then reads as an empty
    // list, so callers can iterate without a null check.
    this.resultTypesResources = resultTypesResources == null ? ImmutableList.<String>of() : resultTypesResources;
    // No such default here: a missing testAndPresetTypes property leaves this null.
    this.testAndPresetTypes = testAndPresetTypes;
  }

  public ImmutableList<String> getResultTypesResources() {
    return resultTypesResources;
  }

  public ImmutableList<TestAndPresetType> getTestAndPresetTypes() {
    return testAndPresetTypes;
  }
}
