package com.nornetec.arielle.model.types;

/**
 * Where a result stands in a test's result tree, from the overall score down to test parts.
 */
public enum ResultLevelType {
  OVERALL,
  TEST_OVERALL_SINGLE_PASS,
  COMPONENT_TEST,
  COMPONENT_TEST_SINGLE_PASS,
  TEST_PART,
  TEST_SECONDARY,
  TEST_PART_COMPLEMENTARY,
  COMPLEMENTARY,
  COMPLEMENTARY_OVERALL
}
