/*
 * Collects the distinct test families of a collection of tests. The set builder drops repeats,
 * keeps first-seen order and gives an empty set for no tests.
 */
package com.nornetec.arielle.model.types;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;

public final class TestTypeUtil {
  private TestTypeUtil() {
  }

  public static ImmutableSet<BenchmarkTestFamily> getFamilies(Collection<TestAndPresetType> tests) {
    ImmutableSet.Builder<BenchmarkTestFamily> ret = ImmutableSet.builder();
    for (TestAndPresetType test : tests) {
      ret.add(test.getBenchmarkTestFamily());
    }
    return ret.build();
  }
}
