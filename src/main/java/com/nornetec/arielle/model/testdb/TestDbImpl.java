/*
 * Query layer over one frozen set of tests and result types, as DbImplBuilder builds it. Each
 * lookup is a linear scan in set order that returns the first match, so if names repeat, the
 * earliest entry wins. Where a get method wraps a find, the null passes through found, whose
 * message names the missing key. Links between tests and result types are read from each
 * ResultType's own list of tests rather than from an index kept here.
 */
package com.nornetec.arielle.model.testdb;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * One immutable state of the test database. find* return null (or an empty collection) where
 * get* throw IllegalArgumentException.
 */
final class TestDbImpl {
  /**
   * Package-visible so DbImplBuilder can copy them straight into the next state.
   */
  final ImmutableSet<BenchmarkTestFamily> loadedBenchmarkTestFamilies;
  final ImmutableSet<String> loadedResultTypesResources;
  private final ImmutableSet<TestAndPresetType> tests;
  private final ImmutableSet<ResultType> resultTypes;

  TestDbImpl(ImmutableSet<BenchmarkTestFamily> families, ImmutableSet<TestAndPresetType> tests,
      ImmutableSet<ResultType> resultTypes, ImmutableSet<String> loadedResultTypesResources) {
    this.loadedBenchmarkTestFamilies = families;
    this.tests = tests;
    this.resultTypes = resultTypes;
    this.loadedResultTypesResources = loadedResultTypesResources;
  }

  /**
   * The shared null check for the get methods. what supplies the text after "Not in TestDb: ".
   */
  private static <T> T found(T value, String what) {
    if (value == null) {
      throw new IllegalArgumentException("Not in TestDb: " + what);
    }
    return value;
  }

  ImmutableSet<BenchmarkTestFamily> getLoadedBenchmarkTestFamilies() {
    return loadedBenchmarkTestFamilies;
  }

  ImmutableSet<TestAndPresetType> getTests() {
    return tests;
  }

  ImmutableCollection<ResultType> getResultTypes() {
    return resultTypes;
  }

  int testTypesSize() {
    return tests.size();
  }

  int resultTypesSize() {
    return resultTypes.size();
  }

  ImmutableCollection<TestAndPresetType> findTests(ResultType resultType) {
    // Read from the result type itself, so the answer does not depend on which tests this state
    // holds.
    return resultType.getTests();
  }

  ImmutableCollection<TestAndPresetType> getTests(ResultType resultType) {
    // Only this variant rejects an empty list. findTests returns it unchanged.
    if (resultType.getTests().isEmpty()) {
      throw new IllegalArgumentException("No tests for result type " + resultType);
    }
    return resultType.getTests();
  }

  ImmutableCollection<TestAndPresetType> getTestsByResultType(ResultType resultType) {
    return getTests(resultType);
  }

  TestAndPresetType findTest(BenchmarkTestFamily family, Preset preset) {
    for (TestAndPresetType test : tests) {
      // Compared with ==, so the very same family and preset instances must match, not merely
      // equal ones.
      if (test.getBenchmarkTestFamily() == family && test.getPreset() == preset) {
        return test;
      }
    }
    return null;
  }

  TestAndPresetType getTest(BenchmarkTestFamily family, Preset preset) {
    return found(findTest(family, preset), family + " " + preset);
  }

  TestAndPresetType findTestByCamelCaseName(String name) {
    for (TestAndPresetType test : tests) {
      // Case-sensitive. A null name never matches, because equals(null) is false, so the get
      // variant then throws "Not in TestDb: null".
      if (test.getCamelCaseName().equals(name)) {
        return test;
      }
    }
    return null;
  }

  TestAndPresetType getTestByCamelCaseName(String name) {
    return found(findTestByCamelCaseName(name), name);
  }

  TestAndPresetType findTestByShortName(String name) {
    for (TestAndPresetType test : tests) {
      if (test.getShortName().equals(name)) {
        return test;
      }
    }
    return null;
  }

  TestAndPresetType getTestByShortName(String name) {
    return found(findTestByShortName(name), name);
  }

  TestAndPresetType findTestByJavaConstantName(String name) {
    for (TestAndPresetType test : tests) {
      if (test.getJavaConstantName().equals(name)) {
        return test;
      }
    }
    return null;
  }

  TestAndPresetType getTestByJavaConstantName(String name) {
    return found(findTestByJavaConstantName(name), name);
  }

  /**
   * Has no find variant, so a missing name throws at once through found(null, name).
   */
  TestAndPresetType getTestByXmlExportName(String name) {
    for (TestAndPresetType test : tests) {
      if (test.getXmlExportName().equals(name)) {
        return test;
      }
    }
    return found(null, name);
  }

  ImmutableCollection<TestAndPresetType> findTestsByProduct(Product product) {
    ImmutableList.Builder<TestAndPresetType> ret = ImmutableList.builder();
    for (TestAndPresetType test : tests) {
      // A test listing several products appears in the list of each of them.
      if (test.getProducts().contains(product)) {
        ret.add(test);
      }
    }
    return ret.build();
  }

  ImmutableCollection<TestAndPresetType> getTestsByProduct(Product product) {
    ImmutableCollection<TestAndPresetType> ret = findTestsByProduct(product);
    // Empty means no test lists this product. findTestsByProduct returns that empty list instead
    // of throwing.
    if (ret.isEmpty()) {
      throw new IllegalArgumentException("No tests for product " + product);
    }
    return ret;
  }

  ImmutableCollection<Product> findProductsByTest(TestAndPresetType test) {
    return test.getProducts();
  }

  ImmutableCollection<TestAndPresetType> findTestsByFamily(BenchmarkTestFamily family) {
    ImmutableList.Builder<TestAndPresetType> ret = ImmutableList.builder();
    for (TestAndPresetType test : tests) {
      // Results keep set order.
      if (test.getBenchmarkTestFamily() == family) {
        ret.add(test);
      }
    }
    return ret.build();
  }

  ImmutableCollection<TestAndPresetType> getTestsByFamily(BenchmarkTestFamily family) {
    ImmutableCollection<TestAndPresetType> ret = findTestsByFamily(family);
    if (ret.isEmpty()) {
      throw new IllegalArgumentException("No tests for family " + family);
    }
    return ret;
  }

  /**
   * The other presets of the test's family.
   */
  ImmutableSet<TestAndPresetType> findComplementaryTests(TestAndPresetType test) {
    ImmutableSet.Builder<TestAndPresetType> ret = ImmutableSet.builder();
    for (TestAndPresetType other : findTestsByFamily(test.getBenchmarkTestFamily())) {
      // Compared by reference. With family tests A, B and C, passing B gives A and C. A test that
      // is not in this state gives every test of its family.
      if (other != test) {
        ret.add(other);
      }
    }
    return ret.build();
  }

  /**
   * The non-custom presets of the test's family.
   */
  ImmutableCollection<TestAndPresetType> findComplementaryTestBaseTests(TestAndPresetType test) {
    ImmutableList.Builder<TestAndPresetType> ret = ImmutableList.builder();
    for (TestAndPresetType other : findTestsByFamily(test.getBenchmarkTestFamily())) {
      // Unlike findComplementaryTests, the given test itself stays in the result when it is not
      // custom. With A custom and B and C not, passing B gives B and C.
      if (!other.isCustom()) {
        ret.add(other);
      }
    }
    return ret.build();
  }

  TestAndPresetType changePreset(TestAndPresetType test, Preset preset) {
    // Throws IllegalArgumentException when the family has no test with that preset.
    return getTest(test.getBenchmarkTestFamily(), preset);
  }

  /**
   * The test with the given preset in the family of the result type's tests.
   */
  TestAndPresetType changePreset(ResultType resultType, Preset preset) {
    // Uses the family of the result type's first test. getTests throws when the result type lists
    // no tests.
    return changePreset(getTests(resultType).iterator().next(), preset);
  }

  ResultType findResultTypeByJavaConstantName(String name) {
    for (ResultType resultType : resultTypes) {
      if (resultType.getJavaConstantName().equals(name)) {
        return resultType;
      }
    }
    return null;
  }

  ResultType getResultTypeByJavaConstantName(String name) {
    return found(findResultTypeByJavaConstantName(name), name);
  }

  ResultType findResultTypeByCamelCaseName(String name) {
    for (ResultType resultType : resultTypes) {
      if (resultType.getCamelCaseName().equals(name)) {
        return resultType;
      }
    }
    return null;
  }

  ResultType getResultTypeByCamelCaseName(String name) {
    return found(findResultTypeByCamelCaseName(name), name);
  }

  /**
   * Has no find variant, so a missing short name throws at once.
   */
  ResultType getResultTypeByShortName(String name) {
    for (ResultType resultType : resultTypes) {
      if (resultType.getShortName().equals(name)) {
        return resultType;
      }
    }
    return found(null, name);
  }

  /**
   * Keeps, in set order, the result types whose tests include this test. Every per-test query
   * below builds on this scan.
   */
  ImmutableCollection<ResultType> findResultTypes(TestAndPresetType test) {
    ImmutableList.Builder<ResultType> ret = ImmutableList.builder();
    for (ResultType resultType : resultTypes) {
      if (resultType.getTests().contains(test)) {
        ret.add(resultType);
      }
    }
    return ret.build();
  }

  ImmutableSet<ResultType> getResultTypesByTests(Collection<TestAndPresetType> tests) {
    // The set drops result types shared by several of the given tests, so each appears once.
    ImmutableSet.Builder<ResultType> ret = ImmutableSet.builder();
    for (TestAndPresetType test : tests) {
      ret.addAll(findResultTypes(test));
    }
    return ret.build();
  }

  ResultType getResultTypeByTestAndBaseType(TestAndPresetType test, ResultBaseType baseType) {
    // Scans all candidates instead of stopping at the first, so a second match of the same base
    // type throws instead of staying hidden. No match throws through found.
    ResultType ret = null;
    for (ResultType resultType : findResultTypes(test)) {
      if (resultType.getResultBaseType() == baseType) {
        if (ret != null) {
          throw new IllegalArgumentException("Several " + baseType + " result types for " + test);
        }
        ret = resultType;
      }
    }
    return found(ret, test + " " + baseType);
  }

  ResultType findResultTypeByTestAndLevel(TestAndPresetType test, ResultLevelType level) {
    // Queries with a one-element level set. Two or more hits throw, and none returns null.
    ImmutableSet<ResultType> found = getResultTypesByTestAndLevel(test, ImmutableSet.of(level));
    if (found.size() > 1) {
      throw new IllegalArgumentException("Several " + level + " result types for " + test);
    }
    return found.isEmpty() ? null : found.iterator().next();
  }

  ResultType getResultTypeByTestAndLevel(TestAndPresetType test, ResultLevelType level) {
    return found(findResultTypeByTestAndLevel(test, level), test + " " + level);
  }

  ImmutableSet<ResultType> getResultTypesByTestAndLevel(TestAndPresetType test, Collection<ResultLevelType> levels) {
    ImmutableSet.Builder<ResultType> ret = ImmutableSet.builder();
    for (ResultType resultType : findResultTypes(test)) {
      // An empty levels collection matches nothing and yields an empty set.
      if (levels.contains(resultType.getResultLevelType())) {
        ret.add(resultType);
      }
    }
    return ret.build();
  }

  void ensureResultTypesUniqueByTestAndBaseType(TestAndPresetType test) {
    Set<ResultBaseType> seen = new HashSet<ResultBaseType>();
    for (ResultType resultType : findResultTypes(test)) {
      // Only base types flagged unique in a single test are checked, and the others may repeat.
      // The second result type met with such a base type throws. If none repeat, the method simply
      // returns.
      if (resultType.getResultBaseType().isUniqueInSingleTest() && !seen.add(resultType.getResultBaseType())) {
        throw new IllegalStateException("Several " + resultType.getResultBaseType() + " result types for " + test);
      }
    }
  }
}
