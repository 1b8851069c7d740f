/*
 * Snapshot of one downloadable content package: its definition, install state, error, tests, known
 * problems and download progress. Each apply or copy method returns a new instance with some
 * fields changed and the rest kept, so callers must store the result, as
 * ProductState.replaceDlcStateFor does by binding key. The test list is shared by reference
 * between copies, so changes to its BenchmarkTestState objects show through every copy.
 * addKnownProblem is the one method that changes the instance itself. JSON gets the derived
 * getters, while the raw install state, error, progress object and binding key are JsonIgnore.
 */
package com.nornetec.booga.productstate;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.nornetec.arielle.productdb.DlcDefinition;
import com.nornetec.arielle.productdb.DlcFlag;
import com.nornetec.arielle.util.FormatUtil;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.progress.SimpleProgress;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

@JsonPropertyOrder(alphabetic = true)
public class DlcInstallState {
    private final DlcDefinition dlcDefinition;

    private final InstallState installState;
    private final String error;

    private final ImmutableList<BenchmarkTestState> tests;

    private final Progress progress;
    private ImmutableSet<String> knownProblems;

    public DlcInstallState(DlcDefinition dlcDefinition,
            ImmutableList<BenchmarkTestState> tests) {
        // A new DLC starts as NOT_DISCOVERED, with no error, no known problems and zero progress.
        this(dlcDefinition, InstallState.NOT_DISCOVERED, null, tests, ImmutableSet.<String>of(), SimpleProgress.ZERO);
    }

    private DlcInstallState(DlcDefinition dlcDefinition,
            InstallState installState,
            String error,
            ImmutableList<BenchmarkTestState> tests,
            ImmutableSet<String> knownProblems,
            Progress progress) {
        this.dlcDefinition = dlcDefinition;
        this.installState = installState;
        this.error = error;
        this.tests = tests;
        this.knownProblems = knownProblems;
        this.progress = progress;
    }

    public DlcInstallState copyWith(InstallState newInstallState, ImmutableSet<String> newKnownProblems, Progress newProgress) {
        // Keeps the current error and tests, and replaces the state, the problems and the progress
        // together.
        return new DlcInstallState(this.dlcDefinition, newInstallState, this.error, this.tests, newKnownProblems, newProgress);
    }

    public DlcInstallState applyKnownProblems(ImmutableSet<String> newKnownProblems) {
        return new DlcInstallState(this.dlcDefinition, this.installState, this.error, this.tests, newKnownProblems, this.progress);
    }

    public DlcInstallState applyErrorTransition(String newError) {
        return new DlcInstallState(this.dlcDefinition, this.installState, newError, this.tests, this.knownProblems, this.progress);
    }

    public DlcInstallState applyProgressTransition(Progress newProgress) {
        return new DlcInstallState(this.dlcDefinition, this.installState, this.error, this.tests, this.knownProblems, newProgress);
    }

    public String getDlcName() {
        return dlcDefinition.getDlcName();
    }

    public Integer getSize() {
        // For the DLC named pcma-work-data the size is the constant 361 rather than the size from
        // its definition.
        if (getDlcName().equals("pcma-work-data")) {
            return 361;
        }
        return dlcDefinition.getSize();
    }

    public InstallState getDlcState() {
        return installState;
    }

    public boolean isHidden() {
        return dlcDefinition.getFlags().contains(DlcFlag.HIDDEN);
    }

    public ImmutableList<BenchmarkTestState> getTests() {
        return tests;
    }

    public int getProgress() {
        return progress.getPercentage();
    }

    public double getEstimate() {
        return progress.getSecondsRemaining();
    }

    /**
     * Return speed in Megabytes per second
     *
     * @return speed in Megabytes per second
     */
    public double getCurrentSpeed() {
        // Bytes per second divided by 1024 twice gives mebibytes per second, which is rounded to
        // one decimal through the formatter and parsed back. For example, 1572864 bytes per second
        // becomes "1.5", then 1.5.
        final String bytesPerSecondString = FormatUtil.to1DecimalString(progress.getEstimatedBytesPerSecond() / 1024.0 / 1024.0);
        // Double.valueOf cannot parse "INF", so that formatter result is mapped to positive
        // infinity here.
        if (bytesPerSecondString.equals("INF")) {
            return Double.POSITIVE_INFINITY;
        }
        return Double.valueOf(bytesPerSecondString);
    }

    public ImmutableSet<String> getKnownProblems() {
        return knownProblems;
    }

    @JsonIgnore
    public InstallState getInstallState() {
        return installState;
    }

    @JsonIgnore
    public String getError() {
        return error;
    }

    @JsonIgnore
    public Progress getProgressObject() {
        return progress;
    }

    @JsonIgnore
    public ChopsDlcToProductBindingKey getChopsDlcToProductBindingKey() {
        // A new key is built from the DLC name on each call. Two states of the same DLC therefore
        // give keys made from the same name, and replaceDlcStateFor compares them with equals.
        return new ChopsDlcToProductBindingKey(getDlcName());
    }

    @JsonIgnore
    @Deprecated
    public void addKnownProblem(KnownProblem problem) {
        // Rebuilds the set with the enum name added and replaces the field on this instance. A
        // name already present is kept only once.
        this.knownProblems = new ImmutableSet.Builder<String>().addAll(knownProblems).add(problem.name()).build();
    }
}
