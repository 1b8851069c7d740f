/*
 * Copies a previous TestDbImpl's tests, result types, loaded families and loaded resource names
 * into insertion-ordered maps and sets. It then accepts additions, and build freezes everything
 * into a new TestDbImpl. Tests and result types are keyed by Java constant name, and a second
 * entry under the same name throws IllegalStateException. Result types take their preset and tests
 * from the group key set most recently, so setTestDbResultTypeGroupKey must run before add. As a
 * TestNameResolver it answers lookups against every test copied or added so far.
 */
package com.nornetec.arielle.model.testdb;

import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.testdb.json.TestDbResultType;
import com.nornetec.arielle.model.testdb.json.TestDbResultTypeGroupKey;
import com.nornetec.arielle.model.testdb.json.TestNameResolver;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects tests and result types on top of a previous database state, then builds the next
 * state. Test and result type names (Java constant names) must stay unique.
 */
final class DbImplBuilder implements TestNameResolver {
  /**
   * LinkedHashMap keeps the previous state's entries first and new ones after them, and build
   * carries that order into the ImmutableSets.
   */
  private final Map<String, TestAndPresetType> tests = new LinkedHashMap<String, TestAndPresetType>();
  private final Map<String, ResultType> resultTypes = new LinkedHashMap<String, ResultType>();
  private final Set<BenchmarkTestFamily> families = new LinkedHashSet<BenchmarkTestFamily>();
  private final Set<String> resultTypesResources = new LinkedHashSet<String>();
  private TestDbResultTypeGroupKey groupKey;

  /**
   * A null previous starts from an empty database.
   */
  DbImplBuilder(TestDbImpl previous) {
    if (previous != null) {
      for (TestAndPresetType test : previous.getTests()) {
        tests.put(test.getJavaConstantName(), test);
      }
      for (ResultType resultType : previous.getResultTypes()) {
        resultTypes.put(resultType.getJavaConstantName(), resultType);
      }
      families.addAll(previous.loadedBenchmarkTestFamilies);
      resultTypesResources.addAll(previous.loadedResultTypesResources);
    }
  }

  void addTestAndPresetType(TestAndPresetType test) {
    // Names copied from the previous state count as duplicates too.
    if (tests.containsKey(test.getJavaConstantName())) {
      throw new IllegalStateException("Test defined twice: " + test.getJavaConstantName());
    }
    tests.put(test.getJavaConstantName(), test);
  }

  void markTestFamilyLoaded(BenchmarkTestFamily family) {
    // This is a set, so marking the same family twice has no effect.
    families.add(family);
  }

  void setTestDbResultTypeGroupKey(TestDbResultTypeGroupKey key) {
    this.groupKey = key;
  }

  /**
   * Adds a result type of the tests and preset in the current group key.
   */
  void add(String javaConstantName, TestDbResultType r) {
    if (resultTypes.containsKey(javaConstantName)) {
      throw new IllegalStateException("Result type defined twice: " + javaConstantName);
    }
    // The group key is read at each call. With a key whose preset is P and tests T1 and T2,
    // add("X", r) stores result type X linked to P, T1 and T2. If no key was ever set, this throws
    // NullPointerException.
    resultTypes.put(javaConstantName, new ResultType(javaConstantName, r.getXmlExportName(), r.getUiName(),
        r.getCamelCaseName(), r.getShortName(), r.getOrderingPriority(), r.getResultBaseType(),
        groupKey.getPreset(), groupKey.getTestAndPresetTypes()));
  }

  void markLoadedResultTypesResource(String resource) {
    resultTypesResources.add(resource);
  }

  boolean isResultTypesResourceLoaded(String resource) {
    // Also true for resources recorded by the previous state.
    return resultTypesResources.contains(resource);
  }

  @Override
  public TestAndPresetType findTestByJavaConstantName(String javaConstantName) {
    // Null when no test with that name was copied or added.
    return tests.get(javaConstantName);
  }

  TestDbImpl build() {
    // ImmutableSet.copyOf keeps iteration order and copies the elements, so later changes to this
    // builder do not reach the built state.
    return new TestDbImpl(ImmutableSet.copyOf(families), ImmutableSet.copyOf(tests.values()),
        ImmutableSet.copyOf(resultTypes.values()), ImmutableSet.copyOf(resultTypesResources));
  }
}
