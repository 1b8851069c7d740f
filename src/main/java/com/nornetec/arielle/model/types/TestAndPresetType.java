/*
 * Pairs a benchmark test family with a preset and carries the names the test goes by (UI, Java
 * constant, camel case, XML export and short form), plus the API family it uses for each product.
 * JSON writes an instance as its Java constant name alone. Reading it back resolves that name
 * through TestDb instead of rebuilding the fields. The product set, the custom, DM and battery
 * flags and the default preset are all derived from the family, the preset and the mapping rather
 * than stored.
 */
package com.nornetec.arielle.model.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.util.ODataValue;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * Identifies one benchmark test family together with one of its presets.
 * Instances are ordered by test family first and preset second.
 */

public final class TestAndPresetType implements Comparable<TestAndPresetType> {
    @Nonnull
    private final BenchmarkTestFamily benchmarkTestFamily;
    /**
     * Maps each product to the API family this test uses on it; its key set is exactly what
     * getProducts reports, so a product counts only if it has an API family here.
     */
    @Nonnull
    private final ImmutableMap<Product, BenchmarkTestApiFamily> benchmarkTestApiFamilyMapping;
    @Nonnull
    private final Preset preset;
    @Nonnull
    private final String uiName;
    @Nonnull
    private final String javaConstantName;
    @Nonnull
    private final String camelCaseName;
    @Nonnull
    private final String xmlExportName;
    @Nonnull
    private final String shortName;

    public TestAndPresetType(
            @JsonProperty("benchmarkTestFamily") BenchmarkTestFamily benchmarkTestFamily,
            @JsonProperty("preset") Preset preset,
            @JsonProperty("uiName") String uiName,
            @JsonProperty("xmlExportName") String xmlExportName,
            @JsonProperty("javaConstantName") String javaConstantName,
            @JsonProperty("camelCaseName") String camelCaseName,
            @JsonProperty("shortName") String shortName,
            @JsonProperty("benchmarkTestApiFamilyMapping") ImmutableMap<Product, BenchmarkTestApiFamily> benchmarkTestApiFamilyMapping) {
        this.benchmarkTestFamily = benchmarkTestFamily;
        this.benchmarkTestApiFamilyMapping = benchmarkTestApiFamilyMapping;
        this.preset = preset;
        this.uiName = uiName;
        this.javaConstantName = javaConstantName;
        this.camelCaseName = camelCaseName;
        this.xmlExportName = xmlExportName;
        this.shortName = shortName;
    }

    /**
     * A test written as its Java constant name (as toString writes it) reads back as the loaded
     * test of that name.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static TestAndPresetType fromJavaConstantName(String javaConstantName) {
        // The TestDb lookup result is returned unchanged, so how an unknown name is handled is
        // decided entirely by TestDb.
        return TestDb.getTestByJavaConstantName(javaConstantName);
    }

    /** The loaded tests of the product's families. */
    public static Iterable<TestAndPresetType> getByProduct(Product product) {
        return TestDb.getTestsByProduct(product);
    }

    public Preset getPreset() {
        return preset;
    }

    @Nonnull
    public BenchmarkTestFamily getBenchmarkTestFamily() {
        return benchmarkTestFamily;
    }

    public @Nonnull ImmutableMap<Product, BenchmarkTestApiFamily> getBenchmarkTestApiFamilyMapping() {
        return benchmarkTestApiFamilyMapping;
    }

    @ODataValue
    @Nonnull
    public String getUiName() {
        return uiName;
    }

    @Nonnull
    public String getJavaConstantName() {
        return javaConstantName;

    }

    @Nonnull
    public String getCamelCaseName() {
        return camelCaseName;
    }

    @Nonnull
    public String getXmlExportName() {
        return xmlExportName;
    }

    @Nonnull
    public String getShortName() {
        return shortName;
    }

    @JsonIgnore
    public @Nonnull ImmutableSet<Product> getProducts(){
        return benchmarkTestApiFamilyMapping.keySet();
    }

    @JsonValue
    @Override
    public String toString() {
        return getJavaConstantName();
    }

    @JsonIgnore
    public boolean isCustom() {
        return preset.isCustom();
    }

    @JsonIgnore
    public boolean isDmTest() {
        return benchmarkTestFamily.isDmTest();
    }

    /**
     * Decided only by the family's membership in BATTERY_TESTS; the preset plays no part.
     */
    @JsonIgnore
    public boolean isBattery() {
        return BenchmarkTestFamily.BATTERY_TESTS.contains(benchmarkTestFamily);
    }

    /**
     * Compares families first and looks at presets only on a tie, each by its own natural
     * ordering.
     */
    @Override
    public int compareTo(TestAndPresetType o) {
        return ComparisonChain.start()
                .compare(this.getBenchmarkTestFamily(), o.getBenchmarkTestFamily())
                .compare(this.getPreset(), o.getPreset())
                .result();
    }

    /**
     * Both parts must be UNKNOWN; an UNKNOWN preset under a known family is not treated as
     * unknown.
     */
    public boolean isUnknown() {
        return preset == Preset.UNKNOWN && benchmarkTestFamily == BenchmarkTestFamily.UNKNOWN;
    }

    /**
     * Taken from the family, so it can differ from this instance's own preset.
     */
    public Preset getDefaultPreset() {
        return getBenchmarkTestFamily().getDefaultPreset();
    }

}
