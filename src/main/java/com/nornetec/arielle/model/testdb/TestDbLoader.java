/*
 * Builds a TestDbImpl by layering newly requested benchmark test families onto an optional earlier
 * database state. Each family's JSON is deserialized and its test-and-preset types are added to
 * one shared DbImplBuilder, while the names of the result-type resources it lists are collected.
 * Only after every family is in does a second pass read those result-type resources, skipping any
 * the builder already marks as loaded. The result-type mapper is built around the same builder, so
 * both passes feed one builder, which getTestDbImpl finally builds.
 */
package com.nornetec.arielle.model.testdb;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.model.testdb.json.TestDbBmTestFamily;
import com.nornetec.arielle.model.testdb.json.TestDbJsonUtil;
import com.nornetec.arielle.model.testdb.json.TestDbResultType;
import com.nornetec.arielle.model.testdb.json.TestDbResultTypeGroup;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.ResourceUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.io.ByteSource;

import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializes TestDb data from JSON.
 *
 */
public final class TestDbLoader {
  private static final Logger log = LoggerFactory.getLogger(TestDbLoader.class);

  static final String TESTDB_BENCHMARK_TEST_FAMILIES_ROOT_DEFAULT = "bmtestfamilies/";
  static final String TESTDB_RESULT_TYPES_ROOT_DEFAULT = "resulttypes/";
  static final String TESTDB_RESOURCE_ROOT_DEFAULT = "/testdb/";

  /**
   * An empty database: there is no previous state and no families, so neither loading pass adds
   * anything before the build.
   */
  public static final TestDbImpl EMPTY = new TestDbLoader(null, ImmutableSet.<BenchmarkTestFamily>of()).getTestDbImpl();

  /**
   * Captures the full generic list type for Jackson, which erasure would otherwise lose, so
   * result-type files deserialize as a list of groups.
   */
  private final static TypeReference<ImmutableList<TestDbResultTypeGroup>> RESULT_TYPE_GROUP_TYPE_REF = new TypeReference<ImmutableList<TestDbResultTypeGroup>>() {};
  private final ObjectMapper resultTypeMapper;

  private final String testDbBenchmarkTestFamiliesRoot;
  private final String testDbResultTypesRoot;
  private final String testdbResourcesRoot;
  private final DbImplBuilder builder;
  private final ImmutableSet<BenchmarkTestFamily> newFamilies;
  /**
   * Sorted and deduplicated, so a result-type resource named by several families is queued once
   * and resources are read in alphabetical order.
   */
  private final TreeSet<String> resultTypeResourcesToLoad = new TreeSet<String>();

  public TestDbLoader(TestDbImpl previousDbState, ImmutableSet<BenchmarkTestFamily> newFamilies) {
    if (previousDbState != null) {
      // Families already recorded in the previous state may not be loaded again; any overlap
      // rejects the whole request with IllegalArgumentException.
      Sets.SetView<BenchmarkTestFamily> intersection = Sets.intersection(previousDbState.loadedBenchmarkTestFamilies, newFamilies);
      Preconditions.checkArgument(intersection.size() == 0, "Set of data to be loaded contains some items that are already loaded: {}", intersection);
    }
    testdbResourcesRoot = TESTDB_RESOURCE_ROOT_DEFAULT;
    // With the defaults the roots become "/testdb/bmtestfamilies/" and "/testdb/resulttypes/".
    testDbBenchmarkTestFamiliesRoot = testdbResourcesRoot + TESTDB_BENCHMARK_TEST_FAMILIES_ROOT_DEFAULT;
    testDbResultTypesRoot = testdbResourcesRoot + TESTDB_RESULT_TYPES_ROOT_DEFAULT;
    builder = new DbImplBuilder(previousDbState);
    this.newFamilies = newFamilies;
    // Must follow the builder assignment, because the mapper's module resolves test names through
    // this builder.
    resultTypeMapper = TestDbJsonUtil.getResultTypeMapper(builder);
  }

  public TestDbImpl getTestDbImpl() {
    loadFamilies();
    return builder.build();
  }

  /**
   * Families are loaded before any result types so that all their resource names are gathered
   * first; a family is marked loaded only after its data was added without error.
   */
  private void loadFamilies() {
    for (BenchmarkTestFamily family : newFamilies) {
      TestDbBmTestFamily familyData = readFamilyDataFromResource(family);
      loadFamilyData(familyData, getFamilyDataResourcePath(family));
      builder.markTestFamilyLoaded(family);
    }
    loadResultTypesResources();
  }

  /**
   * Any failure, including a rejected resource name, is rethrown with the family named in the
   * message.
   */
  private TestDbBmTestFamily readFamilyDataFromResource(BenchmarkTestFamily family) {
    try {
      ByteSource source = getFamilyDataByteSource(family);
      return getFamilyDataFromResource(source, getFamilyDataResourcePath(family));
    }
    catch (Exception e) {
      throw new RuntimeException("Error reading family " + family, e);
    }
  }

  @VisibleForTesting
  void loadFamilyData(TestDbBmTestFamily family, String familyResourcePath) {
    // A missing family object or test-and-preset list fails with the resource path; each type is
    // then added one at a time, and a builder rejection is wrapped with both the path and the
    // offending type.
    if (family == null || family.getTestAndPresetTypes() == null) {
      throw new RuntimeException("Family data " + familyResourcePath + " broken. Is testAndPresetTypes map missing from JSON?");
    }
    for (TestAndPresetType tapt : family.getTestAndPresetTypes()) {
      try {
        builder.addTestAndPresetType(tapt);
      } catch (Exception e) {
        throw new RuntimeException("Error reading resource " + familyResourcePath + " and " + tapt, e);
      }
    }
    // Only the names are queued here; the files themselves are read later by
    // loadResultTypesResources.
    resultTypeResourcesToLoad.addAll(family.getResultTypesResources());
  }

  private void loadResultTypesResources() {
    for (String resultTypesResource : resultTypeResourcesToLoad) {
      // A resource shared by families loaded earlier is already in the database.
      if (builder.isResultTypesResourceLoaded(resultTypesResource)) {
        continue;
      }
      ImmutableList<TestDbResultTypeGroup> resultTypeGroups = getResultTypeDataFromResource(resultTypesResource);
      for (TestDbResultTypeGroup resultTypeGroup : resultTypeGroups) {
        // A group with no test-and-preset types is still loaded; it only logs a warning.
        if (resultTypeGroup.getResultTypeGroupKey().getTestAndPresetTypes().isEmpty()) {
          log.warn("No test and preset types defined for results in " + resultTypesResource);
        }
        // The group key is set before this group's result types are added and cleared afterwards,
        // so no later add sees a stale key.
        builder.setTestDbResultTypeGroupKey(resultTypeGroup.getResultTypeGroupKey());
        for (Map.Entry<String, TestDbResultType> entry : resultTypeGroup.getResultTypesByJavaConstantName().entrySet()) {
          builder.add(entry.getKey(), entry.getValue());
        }
        builder.setTestDbResultTypeGroupKey(null);
      }
      // Marked only after every group was added, so a failure part way through leaves the resource
      // unmarked.
      builder.markLoadedResultTypesResource(resultTypesResource);
    }
  }

  /**
   * Uses the builder-backed mapper, so result-type JSON is read in the context of this loader's
   * builder.
   */
  public ImmutableList<TestDbResultTypeGroup> deserializeResultTypes(ByteSource source) {
    return JsonUtil.deserialize(resultTypeMapper, RESULT_TYPE_GROUP_TYPE_REF, source);
  }

  private ImmutableList<TestDbResultTypeGroup> getResultTypeDataFromResource(String resultTypesName) {
    verifyResourceSyntax(resultTypesName);
    // For the name "Foo" this reads "/testdb/resulttypes/Foo.json"; read or parse errors are
    // rethrown naming that path.
    String resultTypesDataResource = testDbResultTypesRoot + resultTypesName + ".json";
    log.debug("Loading result types from " + resultTypesDataResource);
    try {
      ByteSource source = ResourceUtil.getByteSource(resultTypesDataResource);
      return deserializeResultTypes(source);
    }
    catch (Exception e) {
      throw new RuntimeException("Error reading ResultType data from TestDb resource file: " + resultTypesDataResource, e);
    }
  }

  @VisibleForTesting
  TestDbBmTestFamily getFamilyDataFromResource(ByteSource source, String testDbResource) {
    try {
      TestDbBmTestFamily testTypeData = TestDbJsonUtil.deserializeTestFamily(source);
      return testTypeData;
    }
    catch (Exception e) {
      throw new RuntimeException("Error reading TestType data from TestDb resource file: " + testDbResource, e);
    }
  }

  @VisibleForTesting
  ByteSource getFamilyDataByteSource(BenchmarkTestFamily family) {
    String testDbResource = getFamilyDataResourcePath(family);
    log.debug("Loading test types from " + testDbResource);
    ByteSource source = ResourceUtil.getByteSource(testDbResource);
    return source;
  }

  private String getFamilyDataResourcePath(BenchmarkTestFamily family) {
    String testName = family.getCamelCaseName();
    verifyResourceSyntax(testName);
    // A family whose camel-case name is "Foo" maps to "/testdb/bmtestfamilies/Foo.json"; the name
    // must pass verifyResourceSyntax first.
    return testDbBenchmarkTestFamiliesRoot + testName + ".json";
  }

  private void verifyResourceSyntax(String resourceName) {
    // Accepts names such as "Foo" or "3D" and rejects "foo" with IllegalStateException; an empty
    // name throws StringIndexOutOfBoundsException from charAt.
    Preconditions.checkState(Character.isUpperCase(resourceName.charAt(0)) || Character.isDigit(resourceName.charAt(0)), "Resource name must start with upper case letter or number, not: " + resourceName);
  }
}
