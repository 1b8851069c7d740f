package com.nornetec.arielle.model.types;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.internal.ResultValueFormatter;
import com.nornetec.arielle.model.types.internal.TestAndPresetKey;

/**
 * One kind of result of one or more tests. Instances come from the test database
 * (/testdb/resulttypes/*.json), one per Java constant name, and are compared by identity.
 */
public final class ResultType implements Comparable<ResultType> {

  /** What a lookup gives when no result type is mapped; the same fields as the test database's UNKNOWN. */
  public static final ResultType UNKNOWN = new ResultType("UNKNOWN", "unknown", "Unknown", "Unknown", "unknown",
      1, ResultBaseType.UNKNOWN, Preset.UNKNOWN, ImmutableSet.<TestAndPresetType>of());

  private final String javaConstantName;
  private final String xmlExportName;
  private final String uiName;
  private final String camelCaseName;
  private final String shortName;
  private final int orderingPriority;
  private final ResultBaseType resultBaseType;
  private final Preset preset;
  private final ImmutableSet<TestAndPresetType> tests;

  public ResultType(String javaConstantName, String xmlExportName, String uiName, String camelCaseName,
      String shortName, int orderingPriority, ResultBaseType resultBaseType, Preset preset,
      ImmutableSet<TestAndPresetType> tests) {
    this.javaConstantName = javaConstantName;
    this.xmlExportName = xmlExportName;
    this.uiName = uiName;
    this.camelCaseName = camelCaseName;
    this.shortName = shortName;
    this.orderingPriority = orderingPriority;
    this.resultBaseType = resultBaseType;
    this.preset = preset;
    this.tests = tests;
  }

  public String getJavaConstantName() {
    return javaConstantName;
  }

  public String getXmlExportName() {
    return xmlExportName;
  }

  public String getUiName() {
    return uiName;
  }

  public String getCamelCaseName() {
    return camelCaseName;
  }

  public String getShortName() {
    return shortName;
  }

  public int getOrderingPriority() {
    return orderingPriority;
  }

  public ResultBaseType getResultBaseType() {
    return resultBaseType;
  }

  public ResultLevelType getResultLevelType() {
    return resultBaseType.getResultLevelType();
  }

  public ResultLevelType getScoreLevel() {
    return getResultLevelType();
  }

  public ResultValueFormatter getFormatter() {
    return resultBaseType.getFormatter();
  }

  public String getEnglishUnit() {
    return getFormatter().getUnit().getEnglishUnit();
  }

  /**
   * The result type of the given level of the family's test with the given preset.
   */
  public static ResultType getSingleScore(BenchmarkTestFamily family, Preset preset, ResultLevelType level) {
    return TestDb.getResultTypeByTestAndLevel(TestDb.getTest(family, preset), level);
  }

  /**
   * The result types of the test the key names; none when the test database has no such test.
   */
  public static ImmutableCollection<ResultType> getByTestAndPreset(TestAndPresetKey key) {
    TestAndPresetType test = TestDb.findTest(key.benchmarkTestFamily, key.preset);
    return test == null ? ImmutableSet.<ResultType>of() : TestDb.findResultTypes(test);
  }

  /**
   * The result types of the given level of the family's test with the given preset; none when the
   * test database has no such test.
   */
  public static ImmutableCollection<ResultType> getByTestPresetAndLevel(BenchmarkTestFamily family, Preset preset,
      ResultLevelType level) {
    TestAndPresetType test = TestDb.findTest(family, preset);
    ImmutableSet.Builder<ResultType> ret = ImmutableSet.builder();
    if (test != null) {
      for (ResultType type : TestDb.findResultTypes(test)) {
        if (type.getResultLevelType() == level) {
          ret.add(type);
        }
      }
    }
    return ret.build();
  }

  /**
   * The camel case name less the preset's name at its end, e.g. the workload's name.
   */
  public String getCamelCaseNameWithoutPreset() {
    String presetName = preset.getName();
    return camelCaseName.endsWith(presetName)
        ? camelCaseName.substring(0, camelCaseName.length() - presetName.length()) : camelCaseName;
  }

  public ImmutableSet<ResultTargetSubsystem> getTargetSubsystem() {
    return resultBaseType.getScoreTargetSubsystems();
  }

  public Preset getPreset() {
    return preset;
  }

  public ImmutableSet<TestAndPresetType> getTests() {
    return tests;
  }

  public boolean isCustom() {
    return preset.isCustom();
  }

  public boolean isCustomPresetRequired() {
    return resultBaseType.isCustomPresetRequired();
  }

  @Override
  public int compareTo(ResultType o) {
    return javaConstantName.compareTo(o.javaConstantName);
  }

  @Override
  public String toString() {
    return javaConstantName;
  }
}
