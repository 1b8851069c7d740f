/*
 * Holds the display state of one benchmark test. The fixed facts are the test type, the hidden
 * flag and the compatibility requirements, all taken at construction. The mutable results are
 * filled in later: compatibility, the issue, the promo URL and installed flag, the version, the
 * recommendation and the recommended flag. Jackson writes the properties in alphabetical order and
 * skips null values and the getters marked JsonIgnore.
 */
package com.nornetec.booga.productstate;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.productdb.CompatibilityRequirements;
import com.nornetec.arielle.productdb.DlcProvidedBenchmarkTest;
import com.nornetec.arielle.productdb.DlcProvidedTestFlag;

@JsonPropertyOrder(alphabetic = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class BenchmarkTestState {
    private final TestAndPresetType benchmarkTest;
    private final boolean hidden;
    private final CompatibilityRequirements requirements;
    /**
     * A test counts as compatible until setCompatible(false) is called, so a test that is never
     * checked reports true.
     */
    private boolean compatible = true;
    /**
     * Stays null when no issue is found, so Jackson leaves it out of the JSON.
     */
    private CompatibilityIssue compatibilityIssue;
    private String promoUrl;
    private Version version;
    /**
     * The numeric recommendation is used only inside the app because its getter is JsonIgnore;
     * JSON exposes only the recommended boolean.
     */
    private Double recommendation;
    /**
     * ProductState.setRecommendedBenchmarkTest writes this flag for every test it lists: true for
     * the chosen instance and false for all others.
     */
    private boolean recommended;
    private boolean promo = false;
    private boolean promoAppInstalled;

    private BenchmarkTestState(
            TestAndPresetType benchmarkTest,
            Version version,
            Double recommendation,
            boolean hidden,
            boolean promo,
            CompatibilityRequirements requirements) {
        this.benchmarkTest = benchmarkTest;
        this.version = version;
        this.recommendation = recommendation;
        this.hidden = hidden;
        this.promo = promo;
        this.requirements = requirements;
    }

    public BenchmarkTestState(TestAndPresetType benchmarkTest) {
        // A bare test type gets no version, a recommendation of 0.0, hidden and promo set to
        // false, and null requirements.
        this(benchmarkTest, null, 0.0, false, false, null);
    }

    /**
     * Copies the test from a DLC entry. The HIDDEN and PROMO entries in the flag set become the
     * two booleans, and the version is wrapped in a new Version.
     */
    public BenchmarkTestState(DlcProvidedBenchmarkTest benchmarkTest) {
        this(
                benchmarkTest.getBenchmarkTest(),
                new Version(benchmarkTest.getVersion()),
                benchmarkTest.getRecommendation(),
                benchmarkTest.getFlags().contains(DlcProvidedTestFlag.HIDDEN),
                benchmarkTest.getFlags().contains(DlcProvidedTestFlag.PROMO),
                benchmarkTest.getRequirements()
        );
    }

    public TestAndPresetType getBenchmarkTest() {
        return benchmarkTest;
    }

    @Deprecated
    public BenchmarkTestFamily getBenchmarkTestFamily() {
        // The test type is dereferenced without a null check.
        return benchmarkTest.getBenchmarkTestFamily();
    }

    @Deprecated
    public Preset getPreset() {
        return benchmarkTest.getPreset();
    }

    public boolean isCompatible() {
        return compatible;
    }

    public boolean isPromo() {
        return promo;
    }

    public boolean isPromoAppInstalled() {
        return promoAppInstalled;
    }

    public void setPromoAppInstalled(boolean promoAppInstalled) {
        this.promoAppInstalled = promoAppInstalled;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public String getPromoUrl() {
        return promoUrl;
    }

    @JsonIgnore
    public boolean isHidden() {
        return hidden;
    }

    public void setCompatibilityIssue(CompatibilityIssue compatibilityIssue) {
        this.compatibilityIssue = compatibilityIssue;
    }

    public CompatibilityIssue getCompatibilityIssue() {
        return compatibilityIssue;
    }

    public boolean isRecommended() {
        return recommended;
    }

    @JsonIgnore
    public Double getRecommendation() {
        return recommendation;
    }

    @JsonIgnore
    public CompatibilityRequirements getRequirements() {
        // The requirements are what a CompatibilityChecker evaluates. They may be null when the
        // object was built from a bare test type.
        return requirements;
    }

    public void setRecommendation(Double recommendation) {
        this.recommendation = recommendation;
    }

    public void setCompatible(boolean compatible) {
        this.compatible = compatible;
    }

    public void setPromoUrl(String promoUrl) {
        this.promoUrl = promoUrl;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }
}
