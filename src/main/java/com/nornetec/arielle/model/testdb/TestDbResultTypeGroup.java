/*
 * Both fields are set once by the Jackson constructor and the getters return them as stored. The
 * map is a Guava ImmutableMap, so callers cannot change the group through its getter.
 */
package com.nornetec.arielle.model.testdb;

import com.google.common.collect.ImmutableMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Groups result types by their Java constant name under a key of test and preset types and preset.
 */
public class TestDbResultTypeGroup {

    private final TestDbResultTypeGroupKey resultTypeGroupKey;
    /**
     * Keyed by constant name, so within one group each name maps to at most one result type.
     */
    private final ImmutableMap<String, TestDbResultType> resultTypesByJavaConstantName;

    @JsonCreator
    public TestDbResultTypeGroup(
            @JsonProperty("resultTypeGroupKey") TestDbResultTypeGroupKey resultTypeGroupKey,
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
