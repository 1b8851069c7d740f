/*
 * Top-level product state as seen in JSON: the DLC install states appear as "benchmarks" and the
 * discovery status as "discovery". The DLC list is volatile and is replaced whole by
 * setDlcInstallStates or replaceDlcStateFor, never changed in place. The flat test list is rebuilt
 * from that list on every call. Choosing the recommended test also sets or clears the recommended
 * flag on every test listed at that moment.
 */
package com.nornetec.booga.productstate;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.chops.clientmodel.OverallState;
import com.nornetec.chops.progress.SimpleProgress;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

@JsonPropertyOrder(alphabetic = true)
public class ProductState {

    /**
     * This field holds an immutable list, so any update means assigning a new list.
     */
    public volatile ImmutableList<DlcInstallState> dlcInstallStates = ImmutableList.of();

    private ChopsStatus chopsStatus = new ChopsStatus(
            OverallState.UNKNOWN,
            SimpleProgress.ZERO);

    public ImmutableList<DlcInstallState> getBenchmarks() {
        return dlcInstallStates;
    }

    public ChopsStatus getDiscovery() {
        return chopsStatus;
    }

    @JsonIgnore
    public ImmutableList<DlcInstallState> getDlcInstallStates() {
        return dlcInstallStates;
    }

    @JsonIgnore
    private BenchmarkTestState recommendedBenchmarkTest;

    @JsonIgnore
    public void setRecommendedBenchmarkTest(BenchmarkTestState recommendedBenchmarkTest) {
        this.recommendedBenchmarkTest = recommendedBenchmarkTest;
        for (BenchmarkTestState testState : getBenchmarkTestStates()) {
            // BenchmarkTestState does not override equals, so only that exact instance is marked.
            // A null argument clears every flag, and tests added to the list later are not
            // updated.
            if (testState.equals(recommendedBenchmarkTest)) {
                testState.setRecommended(true);
            } else {
                testState.setRecommended(false);
            }
        }
    }

    @JsonIgnore
    public BenchmarkTestState getRecommendedBenchmarkTest() {
        return recommendedBenchmarkTest;
    }

    @JsonIgnore
    public ImmutableList<BenchmarkTestState> getBenchmarkTestStates() {
        // Flattens the tests in DLC order and then test order into a new list on each call.
        ImmutableList.Builder<BenchmarkTestState> builder = new ImmutableList.Builder<>();
        for (DlcInstallState state : getDlcInstallStates()) {
            for (BenchmarkTestState testState : state.getTests()) {
                builder.add(testState);
            }
        }
        return builder.build();
    }

    public BenchmarkTestState getBenchmarkTestState(TestAndPresetType benchmarkTest) {
        for (BenchmarkTestState state : getBenchmarkTestStates()) {
            // Compares test types with == and returns the first match in DLC order, or null when
            // there is none.
            if (state.getBenchmarkTest() == benchmarkTest) {
                return state;
            }
        }
        return null;
    }

    @JsonIgnore
    public void setDlcInstallStates(ImmutableList<DlcInstallState> dlcInstallStates) {
        // A null list throws NullPointerException, which keeps the field non-null for the loops
        // that read it.
        Preconditions.checkNotNull(dlcInstallStates);
        this.dlcInstallStates = dlcInstallStates;
    }

    @JsonIgnore
    public boolean isChopsWorking() {
        // Working comes from the discovery status's overall state, not from any DLC state.
        return chopsStatus.getChopsOverallState().isWorking();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("discoveryState", chopsStatus.getChopsOverallState())
                .add("discoveryProgress", chopsStatus.getProgress())
                .add("dlcInstallStates", dlcInstallStates)
                .toString();
    }

    /**
     * Rebuilds the list, swapping in newState wherever the binding key matches and keeping the
     * order. For example, in [a, b, c] with b's key matching, the result is [a, newState, c]. When
     * no key matches, an identical list is built and newState is still returned.
     */
    public DlcInstallState replaceDlcStateFor(DlcInstallState newState) {
        ChopsDlcToProductBindingKey bindingKey = newState.getChopsDlcToProductBindingKey();
        ImmutableList.Builder<DlcInstallState> builder = ImmutableList.builder();
        for (DlcInstallState dlcInstallState : dlcInstallStates) {
            if (dlcInstallState.getChopsDlcToProductBindingKey().equals(bindingKey)) {
                dlcInstallState = newState;
            }
            builder.add(dlcInstallState);
        }
        dlcInstallStates = builder.build();
        return newState;
    }

    @JsonIgnore
    public ChopsStatus getChopsStatus() {
        return chopsStatus;
    }

    @JsonIgnore
    public void setChopsStatus(ChopsStatus chopsStatus) {
        this.chopsStatus = chopsStatus;
    }
}
