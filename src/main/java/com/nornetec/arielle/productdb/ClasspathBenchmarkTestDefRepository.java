/*
 * Loads product database definitions from JSON classpath resources: benchmark test settings, score
 * formulas and DLC lists. Each resource path is built from the product short name, the major.minor
 * version and the test family's camel-case name. Every read goes through readResourceAs, which
 * caches the deserialized object per path in a static map shared by all instances, so repeated
 * lookups return the same objects. The single-key lookups and loadFullDb, which scans every
 * classpath resource under productdb/, all read through that same cached path. Workload includes
 * are resolved right after first deserialization and before caching.
 */
package com.nornetec.arielle.productdb;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.structure.BenchmarkTest;
import com.nornetec.arielle.model.structure.PresetTemplate;
import com.nornetec.arielle.model.structure.SettingsTemplate;
import com.nornetec.arielle.model.structure.WorkloadSetTemplate;
import com.nornetec.arielle.model.structure.WorkloadTemplate;
import com.nornetec.arielle.model.structure.impl.BenchmarkTestImpl;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.JsonUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClasspathBenchmarkTestDefRepository implements BenchmarkTestDefRepository {

  private static final Logger logger = LoggerFactory.getLogger(ClasspathBenchmarkTestDefRepository.class);
  /**
   * Keyed by path alone and static, so instances with different loaderClass share entries and the
   * first instance to load a path decides what all others get. Values are the live objects, so
   * later changes made to them by callers are seen by every subsequent lookup.
   */
  private static final Map<String, Object> resourceCache = new ConcurrentHashMap<>();

  /**
   * Resolves resource paths; the paths built here begin with "/", so they are taken from the
   * classpath root.
   */
  private Class<?> loaderClass;

  public ClasspathBenchmarkTestDefRepository() {
    this(ClasspathBenchmarkTestDefRepository.class);
  }

  public ClasspathBenchmarkTestDefRepository(Class<?> loaderClass) {
    this.loaderClass = loaderClass;
  }
  @Nonnull
  @Override
  public ScoreFormulas findScoreFormulas(BenchmarkTestKey testKey) {
    // For short name "abc", version 2.1 and family "fooBar" the path is
    // "/productdb/abc/2.1/fooBar/scoreFormulas.json". parentDir then becomes
    // "/productdb/abc/2.1/fooBar", so relative paths inside the formulas resolve against the
    // folder holding that JSON.
    String path = getTestScoreFormulasPath(testKey.getProductVersionKey(), testKey.getTestAndPresetType().getBenchmarkTestFamily());
    ScoreFormulas retSf = readResourceAs(path, BenchmarkTestFamilyScoreFormulas.class)
    .getFormulas(testKey.getTestAndPresetType());
    String parentDir = path.substring(0, path.lastIndexOf('/'));
    retSf.applyDirectoryToRelativePaths(parentDir);
    return retSf;
  }

  @Override
  public BenchmarkTest get(BenchmarkTestKey testKey) {
    // Returns a new object holding only the preset for the requested type, or no preset if the
    // file lacks one, together with the file's settings template; the cached full test is not
    // altered.
    BenchmarkTest benchmarkTest = readResourceAs(
      getTestResourcePath(testKey.getProductVersionKey(), testKey.getTestAndPresetType().getBenchmarkTestFamily()),
      BenchmarkTest.class);
    PresetTemplate presetTemplate = benchmarkTest.getPresetTemplate(testKey.getTestAndPresetType());
    ImmutableMap<TestAndPresetType, PresetTemplate> presetTemplates = presetTemplate == null
      ? ImmutableMap.<TestAndPresetType, PresetTemplate>of()
      : ImmutableMap.of(testKey.getTestAndPresetType(), presetTemplate);
    return new BenchmarkTestImpl(presetTemplates, benchmarkTest.getSettingsTemplate());
  }

  @Override
  public SettingsTemplate getSettingsTemplate(String resource) {
    return readResourceAs(resource, SettingsTemplate.class);
  }

  @Override
  public ImmutableList<DlcDefinition> findDlcDefinitions(ProductVersionKey productVersionKey) {
    // The array comes from the cache, so each call re-runs deserializeCuratedSettings on the same
    // cached elements. Curated paths are appended to the version folder, for example
    // "/productdb/abc/2.1" plus the stored path.
    DlcDefinition[] dlcs = readResourceAs(getDlcDefinitionResourcePath(productVersionKey), DlcDefinition[].class);
    String dbFolderPath = getDbFolderResourcePath(productVersionKey);
    for (DlcDefinition dlc: dlcs) {
      for (DlcProvidedBenchmarkTest providedBenchmarkTest : dlc.getProvidedBenchmarkTests()) {
        providedBenchmarkTest.deserializeCuratedSettings(dbFolderPath);
      }
    }
    return ImmutableList.copyOf(dlcs);
  }

  /**
   * A given path must always be requested as the same class, because a cached value is returned
   * through an unchecked cast. A missing resource throws IllegalArgumentException, and
   * deserialization errors propagate. Close errors are only logged.
   */
  @SuppressWarnings("unchecked")
  private <T> T readResourceAs(String resource, Class<T> resultClass) {
    Map<String, Object> resourceCache = ClasspathBenchmarkTestDefRepository.resourceCache;
    if (resourceCache.containsKey(resource)) {
      return (T)resourceCache.get(resource);
    }
    InputStream resourceStream = this.loaderClass.getResourceAsStream(resource);
    if (resourceStream == null) {
      throw new IllegalArgumentException("missing known product db setup for " + resource);
    }
    logger.trace("loading known product db setup from " + resource);
    try {
      T value = JsonUtil.deserializeOrThrow(resourceStream, resultClass);
      // Includes are resolved through this repository, so included files are loaded and cached the
      // same way. Because the put comes after this loop, a failure here leaves nothing cached for
      // the path.
      if (value instanceof BenchmarkTest) {
        BenchmarkTest benchmarkTest = (BenchmarkTest) value;
        for (WorkloadTemplate workloadTemplate : benchmarkTest.getWorkloadTemplates()) {
          workloadTemplate.resolveIncludes(resource, this);
        }
      }
      resourceCache.put(resource, value);
      return value;
    } finally {
      try {
        resourceStream.close();
      } catch (IOException e) {
        logger.error("Closing stream", e);
      }
    }
  }

  @Override
  public ImmutableList<WorkloadSetTemplate> findWorkloadSetRuns(BenchmarkTestKey testKey) {
    // get has already narrowed the test to the requested preset, so this finds at most that one
    // entry; it returns an empty list when the preset is absent.
    BenchmarkTest bt = get(testKey);
    for (PresetTemplate test : bt.getPresetTemplates()) {
      if (test.getType() == testKey.getTestAndPresetType().getPreset()) {
        return test.getWorkloadSets();
      }
    }
    return ImmutableList.of();
  }

  @Override
  public PresetTemplate findPresetRuns(BenchmarkTestKey testKey) {
    BenchmarkTest bt = get(testKey);
    for (PresetTemplate test : bt.getPresetTemplates()) {
      if (test.getType() == testKey.getTestAndPresetType().getPreset()) {
        return test;
      }
    }
    return null;
  }

  /**
   * Only major and minor are used, so e.g. version 2.1 maps to "/productdb/abc/2.1". Locale.ROOT
   * keeps the digits ASCII whatever the default locale; an invalid key fails the precondition.
   */
  private static String getDbFolderResourcePath(ProductVersionKey productVersionKey) {
    Preconditions.checkArgument(productVersionKey.isValid());
    final Version version = productVersionKey.getVersion();
    final Product product = productVersionKey.getProduct();

    return String.format(Locale.ROOT, "/productdb/%s/%d.%d", product.getShortName(), version.getMajor(), version.getMinor());
  }

  private static String getDlcDefinitionResourcePath(ProductVersionKey key) {
    return getDbFolderResourcePath(key) + "/dlcs.json";
  }


  private String getTestResourcePath(
    ProductVersionKey productVersionKey,
    BenchmarkTestFamily family) {
    return String.format("%s/%s/settings.json", getDbFolderResourcePath(productVersionKey), family.getCamelCaseName());
  }

  private String getTestScoreFormulasPath(
    ProductVersionKey productVersionKey,
    BenchmarkTestFamily family) {
    return String.format("%s/%s/scoreFormulas.json", getDbFolderResourcePath(productVersionKey), family.getCamelCaseName());
  }

  @Override
  public ProductDb loadFullDb() {
    // Scans resources visible to this class's own loader rather than loaderClass. Resource names
    // here carry no leading slash, hence the "productdb/" prefix test. Any failure aborts the
    // whole load, naming the resource.
    ProductDb productDb = new ProductDb();
    ClassPath cp;
    try {
      cp = ClassPath.from(getClass().getClassLoader());
    } catch (IOException e) {
      throw new RuntimeException("Loading full productdb", e);
    }
    for (ClassPath.ResourceInfo resourceInfo : cp.getResources()) {
      String resourceName = resourceInfo.getResourceName();
      if (resourceName.startsWith("productdb/")) {
        try {
          loadProductDbResource(productDb, resourceName);
        } catch (Exception e) {
          throw new RuntimeException("Loading productdb data from " + resourceName, e);
        }
      }
    }
    return productDb;
  }

  private void loadProductDbResource(ProductDb productDb, String resourceName) {
    // "productdb/abc/2.1/fooBar/settings.json" splits into 5 parts and
    // "productdb/abc/2.1/dlcs.json" into 4. Names with 3 or fewer parts are ignored. Any deeper
    // file must still sit under a recognizable product and version, or the load fails.
    List<String> parts = Splitter.on("/").splitToList(resourceName);
    if (parts.size() > 3) {
      Product product = Product.parseShortName(parts.get(1));
      Version version = new Version(parts.get(2));
      ProductVersionKey productVersionKey = new ProductVersionKey(product, version);
      if (!productVersionKey.isValid()) {
        throw new IllegalStateException("Could not recognize product or version " + productVersionKey);
      }
      if (parts.size() == 5 && resourceName.endsWith("/settings.json")) {
        logger.info("loading {}", resourceName);
        BenchmarkTestFamily testFamily = BenchmarkTestFamily.tryParseCamelCaseName(parts.get(3));
        // The rebuilt path equals "/" plus resourceName when the family name parses back to the
        // same camel-case text, so it shares the cache entry.
        BenchmarkTest test = readResourceAs(getTestResourcePath(productVersionKey, testFamily), BenchmarkTest.class);
        for (PresetTemplate presetTemplate : test.getPresetTemplates()) {
          productDb.getOrCreateEntry(productVersionKey).putBenchmarkTestRunTemplate(presetTemplate);
        }
      } else if (parts.size() == 4 && resourceName.endsWith("/dlcs.json")) {
        productDb.getOrCreateEntry(productVersionKey).setDlcDefinitions(
          findDlcDefinitions(productVersionKey));
      }
    }
  }
}
