/*
 * Lists the benchmark test families, each tied to one product and the preset its default test
 * uses. The camel case name and the short name, both derived from the constant name, link a family
 * to its test database entry, while getTestName reads back through the loaded database and the
 * static lookups scan the constant list. The two sets group the families for PCMA runs and for
 * battery runs.
 */
package com.nornetec.arielle.model.types;

import com.google.common.base.CaseFormat;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.util.WordUtils;

import java.util.Locale;

import static com.nornetec.arielle.model.types.Product.DM;
import static com.nornetec.arielle.model.types.Product.DM_ANDROID;
import static com.nornetec.arielle.model.types.Product.PCMARK_8;
import static com.nornetec.arielle.model.types.Product.PCM_ANDROID;
import static com.nornetec.arielle.model.types.Product.TEST;

/**
 * A benchmark test without its preset. Its test database file is
 * /testdb/bmtestfamilies/&lt;camel case name&gt;.json, the camel case name being the constant name
 * in upper camel case (PCMA_WORK_V3 is PcmaWorkV3).
 */
public enum BenchmarkTestFamily {
  /**
   * UNKNOWN pairs Product.UNKNOWN with Preset.UNKNOWN, the same family and preset
   * UnknownTestAndPresetType uses to fetch the unknown test.
   */
  UNKNOWN(Product.UNKNOWN, Preset.UNKNOWN),
  /**
   * Each constant gives its product and default preset, and getTestName looks up the test for that
   * preset. Renaming a constant changes its camel case name, its short name and so the file it is
   * read from.
   */
  PCMA_WORK(PCM_ANDROID, Preset.DEFAULT),
  PCMA_WORK_BATTERY(PCM_ANDROID, Preset.DEFAULT),
  PCMA_WORK_V2(PCM_ANDROID, Preset.DEFAULT),
  PCMA_WORK_V2_BATTERY(PCM_ANDROID, Preset.DEFAULT),
  PCMA_WORK_V3(PCM_ANDROID, Preset.DEFAULT),
  PCMA_WORK_V3_BATTERY(PCM_ANDROID, Preset.DEFAULT),
  PCMA_STORAGE(PCM_ANDROID, Preset.DEFAULT),
  PCMA_STORAGE_V2(PCM_ANDROID, Preset.DEFAULT),
  PCMA_COMPUTER_VISION(PCM_ANDROID, Preset.DEFAULT),
  PROMO_PCMA_WORK(PCM_ANDROID, Preset.DEFAULT),
  /**
   * PROMO_ICE_STORM belongs to PCM_ANDROID, not DM_ANDROID, so isDmTest is false for it; it is
   * also not among PCMA_TESTS.
   */
  PROMO_ICE_STORM(PCM_ANDROID, Preset.DEFAULT),
  /**
   * The only constant of the TEST product, so getByProduct(TEST) returns just this family.
   */
  IN_DEV_WORKLOADS(TEST, Preset.DEFAULT),
  /**
   * DM_ANDROID counts as a DM product in isDmTest, so ICE_STORM and SLING_SHOT are DM tests.
   */
  ICE_STORM(DM_ANDROID, Preset.PERFORMANCE),
  ICE_STORM_BATTERY(DM_ANDROID, Preset.PERFORMANCE),
  SLING_SHOT(DM_ANDROID, Preset.ES_31),
  CLOUD_GATE(DM, Preset.PERFORMANCE),
  FIRE_STRIKE(DM, Preset.PERFORMANCE),
  FIRE_STRIKE_STRESS_TEST(DM, Preset.PERFORMANCE),
  SKY_DIVER(DM, Preset.PERFORMANCE),
  SKY_DIVER_STRESS_TEST(DM, Preset.PERFORMANCE),
  TIME_SPY(DM, Preset.PERFORMANCE),
  TIME_SPY_STRESS_TEST(DM, Preset.PERFORMANCE),
  FARANDOLE(DM, Preset.PERFORMANCE),
  /**
   * MODERN_3DMARK_TEST becomes Modern3dmarkTest: each word keeps its first character and
   * lowercases the rest.
   */
  MODERN_3DMARK_TEST(DM, Preset.DEFAULT),
  DM03_TEST(DM, Preset.DEFAULT),
  DM06_TEST(DM, Preset.DEFAULT),
  DM11_TEST(DM, Preset.DEFAULT),
  DMV_TEST(DM, Preset.DEFAULT),
  PCM7_TEST(PCMARK_8, Preset.DEFAULT),
  PCM8_HOME_TEST(PCMARK_8, Preset.ACCELERATED),
  PCM8_CREATIVE_TEST(PCMARK_8, Preset.ACCELERATED),
  PCM8_WORK_TEST(PCMARK_8, Preset.ACCELERATED),
  PCM8_OFFICE_TEST(PCMARK_8, Preset.DEFAULT),
  PCM8_ADOBE_TEST(PCMARK_8, Preset.DEFAULT),
  PCM8_STORAGE_TEST(PCMARK_8, Preset.DEFAULT),
  PCM8_BATTERY_TEST(PCMARK_8, Preset.ACCELERATED),
  PCM85_HOME_TEST(PCMARK_8, Preset.ACCELERATED),
  PCM85_HOME_BATTERY_TEST(PCMARK_8, Preset.ACCELERATED),
  PCM85_CREATIVE_TEST(PCMARK_8, Preset.ACCELERATED),
  /**
   * Declaration order is the order of values(), which sets the order of getByProduct results and
   * which family tryParseCamelCaseName checks first.
   */
  PCM85_WORK_TEST(PCMARK_8, Preset.ACCELERATED);

  /** Families of the PCMark for Android product that a run may use. */
  public static final ImmutableSet<BenchmarkTestFamily> PCMA_TESTS = ImmutableSet.of(PCMA_WORK, PCMA_WORK_BATTERY,
      PCMA_WORK_V2, PCMA_WORK_V2_BATTERY, PCMA_WORK_V3, PCMA_WORK_V3_BATTERY, PCMA_STORAGE, PCMA_STORAGE_V2,
      PCMA_COMPUTER_VISION);
  /** Families whose runs drain the battery until a stop level. */
  public static final ImmutableSet<BenchmarkTestFamily> BATTERY_TESTS = ImmutableSet.of(PCMA_WORK_BATTERY,
      PCMA_WORK_V2_BATTERY, PCMA_WORK_V3_BATTERY, ICE_STORM_BATTERY, PCM8_BATTERY_TEST, PCM85_HOME_BATTERY_TEST);

  private final Product product;
  private final Preset defaultPreset;

  BenchmarkTestFamily(Product product, Preset defaultPreset) {
    this.product = product;
    this.defaultPreset = defaultPreset;
  }

  public Product getProduct() {
    return product;
  }

  public Preset getDefaultPreset() {
    return defaultPreset;
  }

  /**
   * Guava splits at underscores and capitalizes each word, so PCM8_HOME_TEST gives Pcm8HomeTest
   * and DM03_TEST gives Dm03Test.
   */
  public String getCamelCaseName() {
    return CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, name());
  }

  /**
   * The constant name in lower case with hyphens (PCMA_WORK_V3 is pcma-work-v3).
   */
  public String getShortName() {
    return name().toLowerCase(Locale.ROOT).replace('_', '-');
  }

  /**
   * The UI name of the family's default-preset test in the loaded test database, else the camel
   * case name in words.
   */
  public String getTestName() {
    // The lookup can return null when the loaded database has no test for this family and preset,
    // and the name then comes from the constant alone.
    TestAndPresetType test = TestDb.findTest(this, defaultPreset);
    return test != null ? test.getUiName() : WordUtils.camelCaseToWords(getCamelCaseName());
  }

  public boolean isDmTest() {
    return product == DM || product == DM_ANDROID;
  }

  public boolean isBattery() {
    // True only for the six families in BATTERY_TESTS, so ICE_STORM_BATTERY counts and ICE_STORM
    // does not.
    return BATTERY_TESTS.contains(this);
  }

  /**
   * Null when no family has this camel case name.
   */
  public static BenchmarkTestFamily tryParseCamelCaseName(String camelCaseName) {
    // Linear scan that recomputes each camel case name on every call; the match is exact and
    // case-sensitive, so pcmaWork or a null argument finds nothing and gives null.
    for (BenchmarkTestFamily family : values()) {
      if (family.getCamelCaseName().equals(camelCaseName)) {
        return family;
      }
    }
    return null;
  }

  public static ImmutableList<BenchmarkTestFamily> getByProduct(Product product) {
    ImmutableList.Builder<BenchmarkTestFamily> ret = ImmutableList.builder();
    for (BenchmarkTestFamily family : values()) {
      // Enum constants compare by identity; a null product or one with no families gives an empty
      // list, never null.
      if (family.product == product) {
        ret.add(family);
      }
    }
    return ret.build();
  }
}
