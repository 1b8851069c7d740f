/*
 * Jackson mix-in that lets family files build test-and-preset types through a constructor, filling
 * each parameter from the JSON property of the same name. The abstract class is never
 * instantiated; Jackson only copies its annotations onto the target type once the mix-in is
 * registered with a mapper.
 */
package com.nornetec.arielle.model.testdb.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.nornetec.arielle.model.types.BenchmarkTestApiFamily;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;

/**
 * Family files hold each test-and-preset type as an object of its constructor's properties.
 */
public abstract class TestAndPresetTypeMixin {
  /**
   * Jackson matches this to the target's constructor by parameter types, so the list must keep the
   * same types in the same order; the empty body never runs.
   */
  @JsonCreator
  TestAndPresetTypeMixin(
      @JsonProperty("benchmarkTestFamily") BenchmarkTestFamily benchmarkTestFamily,
      @JsonProperty("preset") Preset preset,
      @JsonProperty("uiName") String uiName,
      @JsonProperty("xmlExportName") String xmlExportName,
      @JsonProperty("javaConstantName") String javaConstantName,
      @JsonProperty("camelCaseName") String camelCaseName,
      @JsonProperty("shortName") String shortName,
      @JsonProperty("benchmarkTestApiFamilyMapping") ImmutableMap<Product, BenchmarkTestApiFamily> benchmarkTestApiFamilyMapping) {
  }
}
