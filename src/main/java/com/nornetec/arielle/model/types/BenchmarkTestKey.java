/*
 * Value key for one test of one product version: product and version are wrapped in a
 * ProductVersionKey on construction, and equality and hashing cover that key and the test.
 */
package com.nornetec.arielle.model.types;

import com.nornetec.arielle.model.Version;
import java.util.Objects;

/**
 * One test of one product version, the key of its product database entry.
 */
public final class BenchmarkTestKey {
  private final ProductVersionKey productVersionKey;
  private final TestAndPresetType testAndPresetType;

  public BenchmarkTestKey(Product product, Version version, TestAndPresetType testAndPresetType) {
    this.productVersionKey = new ProductVersionKey(product, version);
    this.testAndPresetType = testAndPresetType;
  }

  public ProductVersionKey getProductVersionKey() {
    return productVersionKey;
  }

  public TestAndPresetType getTestAndPresetType() {
    return testAndPresetType;
  }

  @Override
  public String toString() {
    // Joins the two parts with a single space, using each part's own toString.
    return productVersionKey + " " + testAndPresetType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof BenchmarkTestKey)) {
      return false;
    }
    BenchmarkTestKey that = (BenchmarkTestKey) o;
    // Equality delegates to the equals of ProductVersionKey and TestAndPresetType; Objects.equals
    // treats two nulls as equal, so two keys with a null test can still match.
    return Objects.equals(productVersionKey, that.productVersionKey)
        && Objects.equals(testAndPresetType, that.testAndPresetType);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal keys land in the same bucket when
    // used as HashMap keys.
    return Objects.hash(productVersionKey, testAndPresetType);
  }
}
