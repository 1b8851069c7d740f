/*
 * One benchmark test offered by a DLC, read from JSON. It carries its type, version, grouping
 * keys, recommendation weight, visibility, requirements, flags and curated-settings resource
 * paths. The constructor validates type and version and fills absent optional values with
 * defaults. Curated settings start empty and are filled only when deserializeCuratedSettings is
 * given the product version folder, which the repository does after reading dlcs.json.
 * getLicenseRequirement derives the license tier from the flags.
 */
package com.nornetec.arielle.productdb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.structure.CuratedSettings;
import com.nornetec.arielle.model.testdbloaders.UnknownTestAndPresetType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.JsonUtil;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DlcProvidedBenchmarkTest {

  private static final Logger logger = LoggerFactory.getLogger(DlcProvidedBenchmarkTest.class);

  @Nullable
  private TestAndPresetType customTest;

  @Nullable
  private String defaultStressTest;

  @Nonnull
  private final String testVariantGroup;

  /**
   * Not final because deserializeCuratedSettings replaces it; empty until that runs.
   */
  @Nonnull
  private ImmutableList<CuratedSettings> curatedSettings;

  @Nonnull
  private final TestAndPresetType benchmarkTest;

  @Nonnull
  private final String version;

  @Nonnull
  private final String comparableGroup;

  @Nonnull
  private final Double recommendation;

  @Nonnull
  private final Boolean hidden;

  /**
   * Taken from the "curatedSettings" JSON key and appended verbatim to the db folder path, so each
   * entry needs its own leading "/".
   */
  @Nonnull
  private final ImmutableList<String> curatedSettingsPaths;

  @Nonnull
  private final CompatibilityRequirements requirements;

  @Nonnull
  private final ImmutableSet<DlcProvidedTestFlag> flags;

  @JsonCreator
  public DlcProvidedBenchmarkTest(
      @JsonProperty("benchmarkTest") TestAndPresetType benchmarkTest,
      @JsonProperty("version") @Nonnull String version,
      @JsonProperty("comparableGroup") @Nonnull String comparableGroup,
      @JsonProperty("customTest") TestAndPresetType customTest,
      @JsonProperty("defaultStressTest") String defaultStressTest,
      @JsonProperty("testVariantGroup") @Nonnull String testVariantGroup,
      @JsonProperty("recommendation") Double recommendation,
      @JsonProperty("hidden") Boolean hidden,
      @JsonProperty("curatedSettings") ImmutableList<String> curatedSettingsPaths,
      @JsonProperty("requirements") CompatibilityRequirements requirements,
      @JsonProperty("flags") @Nonnull ImmutableSet<DlcProvidedTestFlag> flags
      ) {

    // The test type must be present and not UNKNOWN, and the version must be present, with the
    // error message naming the test.
    Preconditions.checkNotNull(benchmarkTest);
    Preconditions.checkArgument(benchmarkTest != UnknownTestAndPresetType.UNKNOWN);
    Preconditions.checkNotNull(version, "version null for test %s", benchmarkTest);

    this.customTest  = customTest;
    this.defaultStressTest = defaultStressTest;
    this.testVariantGroup = testVariantGroup;

    // Missing requirements become an object with all four values null, so getRequirements is
    // non-null but its getters may return null.
    if (requirements == null) {
      requirements = new CompatibilityRequirements(null, null, null, null);
    }

    // Missing flags, recommendation, hidden and curated paths default to an empty set, 0.0, false
    // and an empty list.
    if (flags == null) {
      flags = new ImmutableSet.Builder<DlcProvidedTestFlag>().build();
    }

    // set descriptive defaults if values are null
    if (recommendation == null) {
      recommendation = 0d;
    }

    if (hidden == null) {
      hidden = false;
    }

    if (curatedSettingsPaths == null) {
      curatedSettingsPaths = new ImmutableList.Builder<String>().build();
    }
    this.curatedSettings = new ImmutableList.Builder<CuratedSettings>().build();

    this.benchmarkTest = benchmarkTest;
    this.version = version;
    this.comparableGroup = comparableGroup;
    this.recommendation = recommendation;
    this.hidden = hidden;
    this.curatedSettingsPaths = curatedSettingsPaths;
    this.requirements = requirements;
    this.flags = flags;
  }

  /**
   * Builds the list in path order and replaces any earlier list on each call. A resource that is
   * absent or that throws IOException is skipped with a warning, so the result can be shorter than
   * the paths. For example, paths "/a.json" and "/b.json" with b missing yield one entry. Lookup
   * goes through this class, so a fullPath starting with "/" is read from the classpath root.
   */
  public void deserializeCuratedSettings(String dbFolderPath) {
    ImmutableList.Builder<CuratedSettings> curatedSettingsArray = new ImmutableList.Builder<CuratedSettings>();
    for (String path : curatedSettingsPaths) {
      String fullPath = dbFolderPath + path;
      try {
        InputStream stream = getClass().getResourceAsStream(fullPath);
        if (stream == null) {
          DlcProvidedBenchmarkTest.logger.warn("Curated settings resource not found: " + fullPath);
          continue;
        }
        CuratedSettings curatedSettings = JsonUtil.getCommonCommonMapper().readValue(stream, CuratedSettings.class);
        curatedSettingsArray.add(curatedSettings);
      } catch (IOException e) {
        DlcProvidedBenchmarkTest.logger.warn("Failed to deserialize curated settings from: " + fullPath, e);
      }
    }
    this.curatedSettings = curatedSettingsArray.build();
  }

  @Nonnull
  public String getTestVariantGroup() {
    return testVariantGroup;
  }

  @Nonnull
  public String getComparableGroup() {
    return comparableGroup;
  }

  @Nullable
  public TestAndPresetType getCustomTest() {
    return customTest;
  }

  @Nullable
  public String getDefaultStressTest() {
    return defaultStressTest;
  }

  @Nonnull
  public TestAndPresetType getBenchmarkTest() {
    return benchmarkTest;
  }

  @Nonnull
  public String getVersion() {
    return version;
  }

  @Nonnull
  public Boolean isHidden() {
    return hidden;
  }

  @Nonnull
  public Double getRecommendation() {
    return recommendation;
  }

  @Nonnull
  public ImmutableList<CuratedSettings> getCuratedSettings() {
    return curatedSettings;
  }

  @Nonnull
  public CompatibilityRequirements getRequirements() {
    return requirements;
  }

  public ImmutableSet<DlcProvidedTestFlag> getFlags() {
    return flags;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("benchmarkTest", benchmarkTest)
        .add("version", version)
        .add("requirements", requirements)
        .add("hidden", hidden)
        .add("customTest", customTest)
        .add("defaultStressTest", defaultStressTest)
        .add("flags", flags)
        .toString();
  }

  /**
   * Returns the first license flag in the set's iteration order, which for ImmutableSet is
   * insertion order. JSON flags ["PROFESSIONAL_LICENSE","BASIC_LICENSE"] therefore give
   * PROFESSIONAL_LICENSE. With no license flag the result is BASIC_LICENSE.
   */
  public DlcProvidedTestFlag getLicenseRequirement() {
    for (final DlcProvidedTestFlag flag : getFlags()) {
      switch (flag) {
        case BASIC_LICENSE:
        case ADVANCED_LICENSE:
        case PROFESSIONAL_LICENSE:
        case DEVELOPER_LICENSE:
          return flag;
        // Non-license flags are skipped and the scan continues.
        default:
          break;
      }
    }
    return DlcProvidedTestFlag.BASIC_LICENSE;
  }

}
