/*
 * Turns collections of DLC manifests into a key-ordered map or a collection of their keys.
 */
package com.nornetec.chops.util;

import com.google.common.collect.ImmutableList;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.values.ChopsDlcKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ManifestUtil {

    private ManifestUtil() {
    }

    public static Map<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> toMap(
            Collection<ChopsDlcManifest<DisembodiedChunk>> manifests) {
        // The TreeMap orders by name, then version. When two manifests share a key, the later one
        // wins.
        Map<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> map = new TreeMap<>();
        for (ChopsDlcManifest<DisembodiedChunk> manifest : manifests) {
            map.put(manifest.getKey(), manifest);
        }
        return map;
    }

    public static Collection<ChopsDlcKey> getKeys(List<ChopsDlcManifest<DisembodiedChunk>> manifests) {
        // Keeps list order and any duplicate keys.
        List<ChopsDlcKey> keys = new ArrayList<>();
        for (ChopsDlcManifest<DisembodiedChunk> manifest : manifests) {
            keys.add(manifest.getKey());
        }
        return keys;
    }

    public static Collection<ChopsDlcKey> getKeys(ChopsDlcManifest<DisembodiedChunk> manifest) {
        // An immutable one-element list, for callers that expect a collection of keys.
        return ImmutableList.of(manifest.getKey());
    }
}
