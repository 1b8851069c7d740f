/*
 * Read-only holder for one result-type group as Jackson reads it from a result-type file: its
 * group key and the group's result types keyed by Java constant name.
 */
package com.nornetec.arielle.model.testdb.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

/**
 * Result types that belong to the same tests and preset, by Java constant name.
 */
public final class TestDbResultTypeGroup {
  private final TestDbResultTypeGroupKey resultTypeGroupKey;
  private final ImmutableMap<String, TestDbResultType> resultTypesByJavaConstantName;

  /**
   * Unlike TestDbBmTestFamily, neither property gets a default: a missing one leaves its field
   * null, and the getter returns that null.
   */
  @JsonCreator
  public TestDbResultTypeGroup(@JsonProperty("resultTypeGroupKey") TestDbResultTypeGroupKey resultTypeGroupKey,
      @JsonProperty("resultTypesByJavaConstantName") ImmutableMap<String, TestDbResultType> resultTypesByJavaConstantName) {
    this.resultTypeGroupKey = resultTypeGroupKey;
    this.resultTypesByJavaConstantName = resultTypesByJavaConstantName;
  }

  public TestDbResultTypeGroupKey getResultTypeGroupKey() {
    return resultTypeGroupKey;
  }

  public ImmutableMap<String, TestDbResultType> getResultTypesByJavaConstantName() {
    return resultTypesByJavaConstantName;
  }
}
