package com.nornetec.arielle.model.testdb.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.nornetec.arielle.model.types.TestAndPresetType;

import java.io.IOException;

/**
 * Reads test-and-preset types in result-type files as Java constant names, resolved against the
 * tests already loaded. An unknown name reads as null (TestDbResultTypeGroupKey drops nulls).
 */
public class TestDbResultTypeJacksonModule extends SimpleModule {

  public TestDbResultTypeJacksonModule(final TestNameResolver resolver) {
    super("TestDbResultTypeJacksonModule");
    addDeserializer(TestAndPresetType.class, new JsonDeserializer<TestAndPresetType>() {
      @Override
      public TestAndPresetType deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        return resolver.findTestByJavaConstantName(p.getValueAsString());
      }
    });
  }
}
