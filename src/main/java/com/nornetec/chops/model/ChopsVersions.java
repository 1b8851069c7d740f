/*
 * Holds all the product manifests the repository lists under one versions key, as read by Jackson.
 * getManifestsMap indexes them by product manifest key in sorted order.
 */
package com.nornetec.chops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.chops.values.ChopsProductManifestKey;
import com.nornetec.chops.values.ChopsVersionsKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every version of a product the repository knows, each with its product manifest.
 */
public class ChopsVersions implements ChopsManifest {

    private final ChopsVersionsKey key;
    /**
     * Starts empty, and the constructor copies the given list into it. getManifests returns this
     * live list.
     */
    private final List<ChopsProductManifest> manifests = new ArrayList<>();

    @JsonCreator
    public ChopsVersions(@JsonProperty("key") ChopsVersionsKey key,
                         @JsonProperty("manifests") List<ChopsProductManifest> manifests) {
        this.key = key;
        // A missing JSON property gives null, which leaves the list empty.
        if (manifests != null) {
            this.manifests.addAll(manifests);
        }
    }

    @Override
    public ChopsVersionsKey getKey() {
        return key;
    }

    public List<ChopsProductManifest> getManifests() {
        return manifests;
    }

    @JsonIgnore
    public Map<ChopsProductManifestKey, ChopsProductManifest> getManifestsMap() {
        // A new TreeMap is built on each call, sorted by the natural order of
        // ChopsProductManifestKey. If two manifests share a key, the later one in the list
        // replaces the earlier.
        Map<ChopsProductManifestKey, ChopsProductManifest> map = new TreeMap<>();
        for (ChopsProductManifest manifest : manifests) {
            map.put(manifest.getKey(), manifest);
        }
        return map;
    }
}
