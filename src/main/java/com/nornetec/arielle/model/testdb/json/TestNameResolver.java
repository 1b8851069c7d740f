package com.nornetec.arielle.model.testdb.json;

import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * Finds a test-and-preset type by the name result-type files use for it (its Java constant name).
 */
public interface TestNameResolver {
  /**
   * Null when no such test is known.
   */
  TestAndPresetType findTestByJavaConstantName(String javaConstantName);
}
