package com.nornetec.arielle.model.testdb;

import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultTargetSubsystem;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestTypeUtil;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for accessing test- and result- types.
 * <p>
 * Data is loaded per benchmark test family on request. Loading is synchronized on this class; the
 * loaded implementation is swapped atomically through a volatile field.
 * <p>
 * Methods are named with prefixes of find* get* or no prefix:
 * <ul>
 * <li>find*: may return null where get* would not</li>
 * <li>get*: returns something or throws exception</li>
 * </ul>
 */
public final class TestDb {

  private static final Logger log = LoggerFactory.getLogger(TestDb.class);

  static volatile TestDbImpl testDbImpl = TestDbLoader.EMPTY;

  private static volatile Exception fatalError;

  static {
    // Runs during class initialization. If it throws, TestDb fails to initialize and every later
    // use of the class fails too.
    load(ImmutableSet.of(BenchmarkTestFamily.UNKNOWN));
    // Reached only when the load above succeeded, so the field is null here either way.
    fatalError = null;
  }

  public static void load(final Collection<BenchmarkTestFamily> loadThese) {
    checkFatalError();
    // Read the volatile field once so the fast-path check below uses a single instance, even if
    // another thread swaps the field meanwhile. The loader base is read again under the lock.
    final TestDbImpl immutableTestDbImpl = testDbImpl; // thread safety
    // Fast path without the lock. An empty request always passes containsAll and returns here.
    if (immutableTestDbImpl != null && immutableTestDbImpl.getLoadedBenchmarkTestFamilies().containsAll(loadThese)) {
      log.debug("Data for required items already loaded " + loadThese + ". Ignoring load request.");
      return;
    }
    synchronized (TestDb.class) {
      try {
        long start = System.nanoTime();
        // Computed under the lock against the current field, so families that another thread
        // loaded while this one waited are not loaded again. Example: loaded {UNKNOWN}, request
        // {UNKNOWN, X} gives loadMe {X}.
        ImmutableSet<BenchmarkTestFamily> loadMe = ImmutableSet.copyOf(Sets.difference(ImmutableSet.copyOf(loadThese),
            getLoadedBenchmarkTestFamilies()));
        // With nothing new to load, the field stays unchanged and no timing is logged.
        if (loadMe.size() > 0) {
          // will throw when impossible to load, leaving this class to broken state
          testDbImpl = new TestDbLoader(testDbImpl, loadMe).getTestDbImpl();

          // Conversion truncates. Example: 1,999,999 ns becomes 1 ms.
          long elapsed = TimeUnit.MILLISECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS);
          log.trace("TestDb loader used {}ms loading {}", elapsed, loadMe);
        }
      } catch (RuntimeException e) {
        // Remember the first failure so that later calls fail fast.
        if (fatalError == null) {
          // Only the first RuntimeException is kept, and it is never reset, not even by clear().
          // From then on, every load fails in checkFatalError.
          fatalError = e;
        }
        // The caller of the failing load gets the original exception. Later callers get a new
        // RuntimeException that wraps it.
        throw e;
      }
    }
  }

  public static void checkFatalError() {
    // Only load paths call this. Query methods keep reading whatever implementation is current,
    // even after a failure.
    if (fatalError != null) {
      // loading already broke. Complain hard and don't try do to anything with TestDB
      final String msg = "TestDb already broken. Throwing old error: " + fatalError.getMessage();
      log.error(msg);
      throw new RuntimeException(msg, fatalError);
    }
  }

  /**
   * Forget all loaded data. Anyone holding objects that include test data should drop them after
   * calling this.
   */
  public static synchronized void clear() {
    // Holds the same TestDb.class monitor as the block in load, so a clear never interleaves with
    // a load in progress.
    log.warn("TestDB cleared! (see javadoc)");
    // Reset to EMPTY rather than null, so the query methods keep working and return data for no
    // families.
    testDbImpl = TestDbLoader.EMPTY;
  }

  /**
   * Loads everything mentioned in BenchmarkTestFamily. This is much slower than loading only the
   * needed families.
   */
  public static void loadAllBenchmarkTests() {
    load(ImmutableSet.copyOf(BenchmarkTestFamily.values()));
  }

  public static void load(BenchmarkTestFamily benchmarkTestFamily) {
    load(ImmutableSet.of(benchmarkTestFamily));
  }

  /**
   * Each delegate reads the volatile field anew. Two calls in a row may see different
   * implementations if a load or clear runs between them.
   */
  public static ImmutableCollection<TestAndPresetType> getTests(ResultType resultType) {
    return testDbImpl.getTests(resultType);
  }

  public static ImmutableSet<BenchmarkTestFamily> getTestFamilies(ResultType resultType) {
    // The set drops duplicate families and keeps first-insertion order.
    ImmutableSet.Builder<BenchmarkTestFamily> ret = ImmutableSet.builder();
    for (TestAndPresetType f : testDbImpl.getTests(resultType)) {
      ret.add(f.getBenchmarkTestFamily());
    }
    return ret.build();
  }

  public static ImmutableCollection<TestAndPresetType> findTests(ResultType resultTypeAggregate) {
    return testDbImpl.findTests(resultTypeAggregate);
  }

  public static ResultType getResultTypeByJavaConstantName(String constantNamePart) {
    return testDbImpl.getResultTypeByJavaConstantName(constantNamePart);
  }

  /**
   * Returns the result type matching the Java constant name.
   */
  public static ResultType findResultTypeByJavaConstantName(String constantNamePart) {
    return testDbImpl.findResultTypeByJavaConstantName(constantNamePart);
  }

  public static ImmutableSet<BenchmarkTestFamily> getLoadedBenchmarkTestFamilies() {
    // Guards against a null field, which the other delegates do not check.
    if (testDbImpl == null) {
      return ImmutableSet.of();
    }
    return testDbImpl.getLoadedBenchmarkTestFamilies();
  }

  public static ImmutableCollection<ResultType> getResultTypes() {
    return testDbImpl.getResultTypes();
  }

  public static int testTypesSize() {
    return testDbImpl.testTypesSize();
  }

  public static int resultTypesSize() {
    return testDbImpl.resultTypesSize();
  }

  public static ImmutableSet<TestAndPresetType> getTests() {
    return testDbImpl.getTests();
  }

  public static TestAndPresetType findTest(BenchmarkTestFamily benchmarkTestFamily, Preset xmlPresetId) {
    return testDbImpl.findTest(benchmarkTestFamily, xmlPresetId);
  }

  public static TestAndPresetType getTest(BenchmarkTestFamily benchmarkTestFamily, Preset xmlPresetId) {
    return testDbImpl.getTest(benchmarkTestFamily, xmlPresetId);
  }

  public static TestAndPresetType findTestByCamelCaseName(String nameWithPreset) {
    return testDbImpl.findTestByCamelCaseName(nameWithPreset);
  }

  /**
   * Returns the test for the camelCase name.
   *
   * @param nameWithPreset A name of the test in camelCase form
   *
   * @return The test corresponding to the name
   */
  public static TestAndPresetType getTestByCamelCaseName(String nameWithPreset) {
    return testDbImpl.getTestByCamelCaseName(nameWithPreset);
  }

  public static TestAndPresetType findTestByShortName(String nameWithPreset) {
    return testDbImpl.findTestByShortName(nameWithPreset);
  }

  public static TestAndPresetType getTestByShortName(String nameWithPreset) {
    return testDbImpl.getTestByShortName(nameWithPreset);
  }

  /**
   * Finds the available tests for input product.
   */
  public static ImmutableCollection<TestAndPresetType> getTestsByProduct(Product product) {
    return testDbImpl.getTestsByProduct(product);
  }

  public static ImmutableCollection<TestAndPresetType> getTestsByFamily(BenchmarkTestFamily family) {
    return testDbImpl.getTestsByFamily(family);
  }

  public static ImmutableCollection<TestAndPresetType> findComplementaryTestBaseTests(TestAndPresetType testAndPresetType) {
    return testDbImpl.findComplementaryTestBaseTests(testAndPresetType);
  }

  public static TestAndPresetType getTestByJavaConstantName(String constantNamePart) {
    return testDbImpl.getTestByJavaConstantName(constantNamePart);
  }

  /**
   * Returns the test matching the Java constant name.
   */
  public static TestAndPresetType findTestByJavaConstantName(String constantNamePart) {
    return testDbImpl.findTestByJavaConstantName(constantNamePart);
  }

  /**
   * @param other test whose family is kept
   * @return test from TestDB with same family as "other" and preset "customTestPreset"
   */
  public static TestAndPresetType changeTestPreset(TestAndPresetType other, Preset customTestPreset) {
    return testDbImpl.changePreset(other, customTestPreset);
  }

  public static ImmutableSet<TestAndPresetType> findComplementaryTests(TestAndPresetType test) {
    return testDbImpl.findComplementaryTests(test);
  }

  public static TestAndPresetType changePreset(TestAndPresetType test, Preset otherPreset) {
    return testDbImpl.changePreset(test, otherPreset);
  }

  public static ImmutableCollection<TestAndPresetType> findTestsByFamily(final BenchmarkTestFamily family) {
    return testDbImpl.findTestsByFamily(family);
  }

  public static ImmutableCollection<ResultType> findResultTypes(TestAndPresetType test) {
    return testDbImpl.findResultTypes(test);
  }

  public static ImmutableCollection<TestAndPresetType> getTestsByResultType(ResultType resultType) {
    return testDbImpl.getTestsByResultType(resultType);
  }

  public static ResultType findResultTypeByCamelCaseName(String resultTypeCamelCaseName) {
    return testDbImpl.findResultTypeByCamelCaseName(resultTypeCamelCaseName);
  }

  public static ResultType getResultTypeByCamelCaseName(String camelCaseName) {
    return testDbImpl.getResultTypeByCamelCaseName(camelCaseName);
  }

  public static TestAndPresetType pickSingleTestAndPreseType(ResultType input) {
    // Returns the first test in iteration order. An empty collection makes next() throw
    // NoSuchElementException.
    return getTests(input).iterator().next();
  }

  public static ResultType getResultTypeByTestAndBaseType(TestAndPresetType input, ResultBaseType requestedType) {
    return testDbImpl.getResultTypeByTestAndBaseType(input, requestedType);
  }

  /**
   * @param customPreset test type whose preset is wanted
   * @param other result type belonging to same family as customPreset
   * @return result type from TestDB with the test of customPreset and the same result base type as
   *         other
   * @throws IllegalArgumentException if other does not belong to the family of customPreset, or a
   *         custom preset is requested for a result type not requiring one
   */
  public static ResultType changePreset(final TestAndPresetType customPreset, final ResultType other) {
    final ImmutableCollection<TestAndPresetType> rightTypes = getTests(other);
    final Preset requestedPreset = customPreset.getPreset();
    final ImmutableCollection<BenchmarkTestFamily> families = TestTypeUtil.getFamilies(rightTypes);
    if (!families.contains(customPreset.getBenchmarkTestFamily())) {
      throw new IllegalArgumentException("ResultType " + other + " does not belong to test: " + customPreset
          + ". Possible tests:" + families);
    }
    // fast out if two custom presets
    if (customPreset.isCustom() && other.isCustom()) {
      return other;
    }
    // A result type that does not require a custom preset may not be moved to a custom one.
    if (!other.isCustomPresetRequired()) {
      if (requestedPreset.isCustom()) {
        throw new IllegalArgumentException("Input ResultType " + other
            + " should not have corresponding custom preset, but " + customPreset + " was requested.");
      }
    }
    // Presets are compared by reference. When they match, other is returned as is, with no lookup.
    if (other.getPreset() == requestedPreset) {
      return other;
    } else {
      return getResultTypeByTestAndBaseType(customPreset, other.getResultBaseType());
    }
  }

  public static ResultType changePreset(ResultType customResultType, Preset preset) {
    TestAndPresetType customTest = testDbImpl.changePreset(customResultType, preset);
    // Two steps: first the test with the requested preset, then the result type of that test with
    // the same base type.
    return changePreset(customTest, customResultType);
  }

  public static ResultType changePresetToCustom(ResultType other) {
    return changePreset(other, Preset.CUSTOM);
  }

  /**
   * Returns the currently loaded implementation.
   */
  static TestDbImpl getUnderlyingDbImpl() {
    // Callers keep the instance current at the time of the call. A later load or clear assigns a
    // new one to the field.
    return testDbImpl;
  }

  public static ResultType getResultTypeByTestAndLevel(TestAndPresetType testType, ResultLevelType resultLevelType) {
    return testDbImpl.getResultTypeByTestAndLevel(testType, resultLevelType);
  }

  public static ResultType findResultTypeByTestAndLevel(TestAndPresetType testType, ResultLevelType resultLevelType) {
    return testDbImpl.findResultTypeByTestAndLevel(testType, resultLevelType);
  }

  public static ImmutableSet<ResultType> getResultTypesByTestAndLevels(TestAndPresetType test,
      Collection<ResultLevelType> resultLevels) {
    return testDbImpl.getResultTypesByTestAndLevel(test, resultLevels);
  }

  public static boolean isDependentOn(TestAndPresetType testType, ResultTargetSubsystem subsystem) {
    // Uses the OVERALL level result type. Per the get* rule in the class doc, the lookup throws
    // rather than returning null when there is none.
    return getResultTypeByTestAndLevel(testType, ResultLevelType.OVERALL).getTargetSubsystem().contains(subsystem);
  }

  public static ImmutableCollection<TestAndPresetType> findTestsByProduct(Product product) {
    return testDbImpl.findTestsByProduct(product);
  }

  public static ImmutableCollection<Product> findProductsByTest(TestAndPresetType testAndPresetType) {
    return testDbImpl.findProductsByTest(testAndPresetType);
  }

  public static ResultType getResultTypeByShortName(String shortName) {
    return testDbImpl.getResultTypeByShortName(shortName);
  }

  public static void ensureResultTypesUniqueByTestAndBaseType(final TestAndPresetType test) {
    testDbImpl.ensureResultTypesUniqueByTestAndBaseType(test);
  }

  public static ImmutableSet<ResultType> getResultTypesByTests(Collection<TestAndPresetType> tests) {
    return testDbImpl.getResultTypesByTests(tests);
  }

  public static TestAndPresetType getTestByXmlExportName(String exportName) {
    return testDbImpl.getTestByXmlExportName(exportName);
  }

}
