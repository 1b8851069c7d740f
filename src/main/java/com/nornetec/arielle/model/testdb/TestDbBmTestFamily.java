package com.nornetec.arielle.model.testdb;

import com.a.a.c.bm;
import com.a.a.c.bo;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Built by Jackson. Both fields are stored as given, with no null checks, and the getters return
 * the same references.
 */
final class TestDbBmTestFamily {

    private final bm<String> resultTypesResources;
    private final bo<String, TestDbPresetAndTestType> testAndPresetTypes;

    @JsonCreator
    TestDbBmTestFamily(
            @JsonProperty("resultTypesResources") bm<String> resultTypesResources,
            @JsonProperty("testAndPresetTypes") bo<String, TestDbPresetAndTestType> testAndPresetTypes) {
        this.resultTypesResources = resultTypesResources;
        this.testAndPresetTypes = testAndPresetTypes;
    }

    public final bm<String> getResultTypesResources() {
        return resultTypesResources;
    }

    public final bo<String, TestDbPresetAndTestType> getTestAndPresetTypes() {
        return testAndPresetTypes;
    }

}
