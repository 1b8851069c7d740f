/*
 * Describes one product version with two lists: the DLC versions bound directly to it and the
 * further DLC versions they chain. Lookups by binding key match on DLC name alone, scan a list
 * from the start and return the first match or null. getAllKnownDlcs merges both lists into a map
 * sorted by key, while getBindingKeys and getDlcKeys read only the bound list. Jackson builds
 * instances through the three-argument constructor, where absent lists become empty.
 */
package com.nornetec.chops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.nornetec.chops.values.ChopsProductManifestKey;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One product version: the DLC versions bound to it, and those they chain.
 */
public class ChopsProductManifest implements ChopsManifest {

    private final ChopsProductManifestKey key;
    /**
     * This list and chainedDlcs are returned live by their getters, so callers can add to them.
     */
    private final List<ChopsDlcManifest<DisembodiedChunk>> dlcs = new ArrayList<>();
    private final List<ChopsDlcManifest<DisembodiedChunk>> chainedDlcs = new ArrayList<>();

    public ChopsProductManifest(ChopsProductManifestKey key) {
        this.key = key;
    }

    @JsonCreator
    public ChopsProductManifest(@JsonProperty("key") ChopsProductManifestKey key,
                                @JsonProperty("dlcs") List<ChopsDlcManifest<DisembodiedChunk>> dlcs,
                                @JsonProperty("chainedDlcs") List<ChopsDlcManifest<DisembodiedChunk>> chainedDlcs) {
        this(key);
        // A missing JSON property arrives as null, which leaves the list empty instead of null.
        if (dlcs != null) {
            this.dlcs.addAll(dlcs);
        }
        if (chainedDlcs != null) {
            this.chainedDlcs.addAll(chainedDlcs);
        }
    }

    @Override
    public ChopsProductManifestKey getKey() {
        return key;
    }

    public List<ChopsDlcManifest<DisembodiedChunk>> getDlcs() {
        return dlcs;
    }

    public List<ChopsDlcManifest<DisembodiedChunk>> getChainedDlcs() {
        return chainedDlcs;
    }

    /** The DLC version bound to this product under that name, or null. */
    public ChopsDlcManifest<DisembodiedChunk> getDlc(ChopsDlcToProductBindingKey binding) {
        return find(dlcs, binding);
    }

    /** The chained DLC version this product brings under that name, or null. */
    public ChopsDlcManifest<DisembodiedChunk> getChainedDlc(ChopsDlcToProductBindingKey binding) {
        return find(chainedDlcs, binding);
    }

    private static ChopsDlcManifest<DisembodiedChunk> find(List<ChopsDlcManifest<DisembodiedChunk>> list,
                                                           ChopsDlcToProductBindingKey binding) {
        for (ChopsDlcManifest<DisembodiedChunk> dlc : list) {
            // Only the name is compared, not the version, so if a list holds two versions under
            // one name the first in list order wins.
            if (dlc.getDlcName().equals(binding.getName())) {
                return dlc;
            }
        }
        return null;
    }

    @JsonIgnore
    public Map<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> getAllKnownDlcs() {
        // A TreeMap needs ChopsDlcKey to be Comparable and sorts by it. A key present in both
        // lists maps to the chainedDlcs entry, because that loop runs last.
        Map<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> all = new TreeMap<>();
        for (ChopsDlcManifest<DisembodiedChunk> dlc : dlcs) {
            all.put(dlc.getKey(), dlc);
        }
        for (ChopsDlcManifest<DisembodiedChunk> dlc : chainedDlcs) {
            all.put(dlc.getKey(), dlc);
        }
        return all;
    }

    @JsonIgnore
    public Set<ChopsDlcToProductBindingKey> getBindingKeys() {
        // A LinkedHashSet keeps the order of dlcs and drops repeated binding keys.
        Set<ChopsDlcToProductBindingKey> keys = new LinkedHashSet<>();
        for (ChopsDlcManifest<DisembodiedChunk> dlc : dlcs) {
            keys.add(dlc.getKey().getChopsDlcToProductBindingKey());
        }
        return keys;
    }

    /** Keys of the DLC versions bound to this product. */
    @JsonIgnore
    public ImmutableList<ChopsDlcKey> getDlcKeys() {
        // Keeps duplicates, if any, in list order, unlike the set from getBindingKeys.
        ImmutableList.Builder<ChopsDlcKey> keys = ImmutableList.builder();
        for (ChopsDlcManifest<DisembodiedChunk> dlc : dlcs) {
            keys.add(dlc.getKey());
        }
        return keys.build();
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
