/*
 * Jackson target for one benchmark test family entry. It holds the result-types resource names
 * listed for the family and its test-and-preset definitions keyed by String. Jackson fills it
 * through the annotated constructor and nothing else sets its fields, so an instance never changes
 * after it is read.
 */
package com.nornetec.arielle.model.testdb;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Built by Jackson. Both fields are stored as given, with no null checks, and the getters return
 * the same references.
 */
final class TestDbBmTestFamily {

    private final ImmutableList<String> resultTypesResources;
    private final ImmutableMap<String, TestDbPresetAndTestType> testAndPresetTypes;

    @JsonCreator
    TestDbBmTestFamily(
            @JsonProperty("resultTypesResources") ImmutableList<String> resultTypesResources,
            @JsonProperty("testAndPresetTypes") ImmutableMap<String, TestDbPresetAndTestType> testAndPresetTypes) {
        this.resultTypesResources = resultTypesResources;
        this.testAndPresetTypes = testAndPresetTypes;
    }

    public final ImmutableList<String> getResultTypesResources() {
        return resultTypesResources;
    }

    public final ImmutableMap<String, TestDbPresetAndTestType> getTestAndPresetTypes() {
        return testAndPresetTypes;
    }

}
