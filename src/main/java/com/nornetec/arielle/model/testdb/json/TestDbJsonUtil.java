package com.nornetec.arielle.model.testdb.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.JsonUtil;
import com.google.common.io.ByteSource;

/**
 * Utilities for reading and writing JSON data for the TestDb.
 *
 */
public final class TestDbJsonUtil {

  /**
   * Shared mapper for family files, configured once when the class loads.
   */
  private final static ObjectMapper testMapper = getTestMapper();

  /**
   * The mixins supply the JSON mapping for Preset, Product and TestAndPresetType without
   * annotating those classes.
   */
  private final static ObjectMapper getTestMapper() {
    ObjectMapper testMapper = JsonUtil.getCommonCommonMapper();
    testMapper.addMixInAnnotations(Preset.class, PresetLongMixin.class);
    testMapper.addMixInAnnotations(Product.class, ProductMixin.class);
    testMapper.addMixInAnnotations(TestAndPresetType.class, TestAndPresetTypeMixin.class);
    testMapper.addMixInAnnotations(TestAndPresetType.class, TestAndPresetTypeMixin.class);
    return testMapper;
  }

  /**
   * A new mapper on each call, because the module is bound to the given resolver.
   */
  public static ObjectMapper getResultTypeMapper(TestNameResolver testNameResolver) {
    ObjectMapper mapper = JsonUtil.getCommonCommonMapper();
    TestDbResultTypeJacksonModule m = new TestDbResultTypeJacksonModule(testNameResolver);
    mapper.registerModule(m);
    return mapper;
  }

  /**
   * Outputs a pretty formatted JSON string representation of the object using
   * Jackson's ObjectMapper.
   * @param obj Object to convert to JSON String
   * @return JSON String representing the object
   */
  public static String serialize(Object obj) {
    // Only the Preset and Product mixins are added here, not the TestAndPresetType one.
    ObjectMapper mapper = JsonUtil.getCommonMapper();
    mapper.addMixInAnnotations(Preset.class, PresetLongMixin.class);
    mapper.addMixInAnnotations(Product.class, ProductMixin.class);
    return JsonUtil.serializeObjectToPrettyJsonString(mapper, obj);
  }

  public static TestDbBmTestFamily deserializeTestFamily(ByteSource source) {
    TestDbBmTestFamily testType = JsonUtil.deserialize(testMapper, TestDbBmTestFamily.class, source);
    return testType;
  }

}
