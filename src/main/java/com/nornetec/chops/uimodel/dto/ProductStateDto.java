/*
 * Holds the product-wide view: the list of benchmarks, the discovery status, the last discovery
 * result and a retry flag. Every discovery change passes through setDiscoveryStatus, which swaps
 * in a new immutable status and then notifies the registered listener, if there is one. Lookups by
 * package name scan the benchmark list and return a NOT_AVAILABLE placeholder when nothing
 * matches. isChopsWorking combines the discovery state with each benchmark's state to report
 * whether any work is under way.
 */
package com.nornetec.chops.uimodel.dto;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.chops.client.DiscoveryCallback;
import com.nornetec.chops.client.impl.DiscoveryResult;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.values.ChopsDlcKey;

import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductStateDto {
    private static final Logger logger = LoggerFactory.getLogger(ProductStateDto.class);

    /**
     * Null until setBenchmarks runs; the lookup methods and isChopsWorking treat null as an empty
     * list.
     */
    public volatile ImmutableList<BenchmarkDto> benchmarks;

    private volatile DiscoveryResult discoveryResult;

    private final boolean gles3support;

    @JsonIgnore
    private TestUpdateListener testDiscoveryListener;

    @JsonIgnore
    private volatile boolean retryRequested = false;

    @JsonProperty("discovery")
    private DiscoveryStatus discovery = new DiscoveryStatus(DiscoveryCallback.DiscoveryState.NOT_STARTED, 0);

    public ProductStateDto(boolean gles3support) {
        this.gles3support = gles3support;
    }

    public ImmutableList<BenchmarkDto> getBenchmarks() {
        return benchmarks;
    }

    public void setBenchmarks(ImmutableList<BenchmarkDto> benchmarks) {
        this.benchmarks = benchmarks;
    }

    public boolean isGles3support() {
        return gles3support;
    }

    public boolean isRetryRequested() {
        return retryRequested;
    }

    public void setRetryRequested(boolean discoveryRequested) {
        this.retryRequested = discoveryRequested;
    }

    /**
     * findBenchmarkWithDlcName never returns null, so every key ends up in the map, with
     * placeholders for names not in the list. A duplicate key in dlcKeys makes
     * ImmutableMap.Builder.build throw IllegalArgumentException.
     */
    public ImmutableMap<ChopsDlcKey, BenchmarkDto> findBenchmarksWithDlcKeys(Collection<ChopsDlcKey> dlcKeys) {
        ImmutableMap.Builder<ChopsDlcKey, BenchmarkDto> builder = new ImmutableMap.Builder<>();
        for (ChopsDlcKey dlcKey : dlcKeys) {
            BenchmarkDto benchmarkDto = findBenchmarkWithDlcName(dlcKey.getName());
            if (benchmarkDto != null) {
                builder.put(dlcKey, benchmarkDto);
            }
        }
        return builder.build();
    }

    @JsonIgnore
    public DiscoveryStatus getDiscoveryStatus() {
        return discovery;
    }

    @JsonIgnore
    private DiscoveryStatus setDiscoveryStatus(DiscoveryStatus status) {
        discovery = status;
        if (testDiscoveryListener != null) testDiscoveryListener.onUpdate();
        return discovery;
    }

    public DiscoveryStatus updateDiscoveryState(DiscoveryCallback.DiscoveryState state) {
        // Keeps the current progress and replaces only the state. Starting from (NOT_STARTED, 0),
        // updateDiscoveryProgress(40) gives (NOT_STARTED, 40); a following updateDiscoveryState(s)
        // then gives (s, 40).
        return setDiscoveryStatus(new DiscoveryStatus(state, discovery.getProgress()));
    }

    public DiscoveryStatus updateDiscoveryProgress(int progress) {
        return setDiscoveryStatus(new DiscoveryStatus(discovery.getDiscoveryState(), progress));
    }

    public DiscoveryStatus updateDiscoveryStateAndProgress(DiscoveryCallback.DiscoveryState state, int progress) {
        return setDiscoveryStatus(new DiscoveryStatus(state, progress));
    }

    public BenchmarkDto findBenchmarkWithManifest(ChopsDlcManifest<DisembodiedChunk> manifest) {
        return findBenchmarkWithDlcName(manifest.getDlcName());
    }

    /**
     * Scans the list in order and returns the first benchmark whose name equals dlcName, which
     * must be non-null because equals is called on it. On a miss it builds a new placeholder each
     * call that is not added to the list, so changes to it never reach benchmarks.
     */
    public BenchmarkDto findBenchmarkWithDlcName(String dlcName) {

        if (getBenchmarks() != null) {
            Iterator<BenchmarkDto> iterator = getBenchmarks().iterator();
            while (iterator.hasNext()) {
                BenchmarkDto benchmarkDto = iterator.next();
                if (dlcName.equals(benchmarkDto.getDlcName())) {
                    return benchmarkDto;
                }
            }
        }

        // dlc is not part of this product, return a placeholder marked as not available
        return new BenchmarkDto(dlcName, false, BenchmarkDto.DlcState.NOT_AVAILABLE, ImmutableList.of(), false);
    }

    public void setDiscoveryResult(DiscoveryResult result) {
        discoveryResult = result;
    }

    public DiscoveryResult getDiscoveryResult() {
        return discoveryResult;
    }

    /**
     * Returns true when discovery is outside its idle states, or when any benchmark is installing,
     * updating or uninstalling. For example, with discovery idle and one benchmark UPDATING the
     * result is true; with discovery idle and benchmarks null it is false.
     */
    public boolean isChopsWorking() {
        if (!DiscoveryCallback.DiscoveryState.IDLE_STATES.contains(getDiscoveryStatus().getDiscoveryState())) {
            return true;
        }

        if (getBenchmarks() != null) {
            Iterator<BenchmarkDto> iterator = getBenchmarks().iterator();
            while (iterator.hasNext()) {
                BenchmarkDto benchmarkDto = iterator.next();
                if (!BenchmarkDto.DlcState.IDLE_STATES.contains(benchmarkDto.getDlcState())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("discoveryState", discovery.getDiscoveryState())
                .add("discoveryProgress", discovery.getProgress())
                .add("retryRequested", retryRequested)
                .add("gles3support", gles3support)
                .add("benchmarks", benchmarks)
                .toString();
    }

    @JsonIgnore
    public boolean isOnlineDiscoveryInProgress() {
        // Logs at info level on every call.
        logger.info("discovery state in isOnlineDiscoveryInProgress {}", discovery.getDiscoveryState());
        boolean discoveryStarted = discovery.getDiscoveryState() != DiscoveryCallback.DiscoveryState.NOT_STARTED;
        boolean discoveryFinished = discovery.getDiscoveryState().isTerminalState();
        // NOT_STARTED gives false, and a started state that is terminal gives false; only a
        // started, non-terminal state gives true.
        return discoveryStarted && !discoveryFinished;
    }

    @JsonIgnore
    public int getDiscoveryProgress() {
        return discovery.getProgress();
    }

    public void onDiscoveryUpdated(TestUpdateListener listener) {
        this.testDiscoveryListener = listener;
    }

    public static interface TestUpdateListener {
        public void onUpdate();
    }
}
