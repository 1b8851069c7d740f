/*
 * Holds one DLC version, whether read by Jackson or built in code: its name and version, the keys
 * of the DLCs it chains, and its files. The key is rebuilt from name and version on each call to
 * getKey, not stored.
 */
package com.nornetec.chops.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.Version;
import com.nornetec.chops.values.ChopsDlcKey;

import java.util.ArrayList;
import java.util.List;

/**
 * One version of a DLC: its files and the DLCs it chains (needs installed with it).
 */
public class ChopsDlcManifest<T extends Chunk> implements ChopsManifest {

    private String name;
    private Version version;
    /**
     * getChainedDlcs returns this live list, so callers can change it. Files, by contrast, change
     * only through addFile and are read as copies.
     */
    private List<ChopsDlcKey> chainedDlcs = new ArrayList<>();
    private List<ChopsFile<T>> chopsFiles = new ArrayList<>();

    public ChopsDlcManifest() {
    }

    public ChopsDlcManifest(ChopsDlcKey key) {
        this.name = key.getName();
        this.version = key.getVersion();
    }

    /** Copies name, version and chained DLCs, not the files. */
    public ChopsDlcManifest(ChopsDlcManifest<? extends Chunk> other) {
        this(other.getKey());
        chainedDlcs.addAll(other.chainedDlcs);
    }

    @JsonIgnore
    @Override
    public ChopsDlcKey getKey() {
        return new ChopsDlcKey(name, version);
    }

    /**
     * Returns the same value as getName, but Jackson ignores it, so the name is serialized only
     * once.
     */
    @JsonIgnore
    public String getDlcName() {
        return name;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }

    public List<ChopsDlcKey> getChainedDlcs() {
        return chainedDlcs;
    }

    public ImmutableList<ChopsFile<T>> getChopsFiles() {
        // Returns a snapshot, so a later addFile does not show in a list already returned.
        return ImmutableList.copyOf(chopsFiles);
    }

    public void addFile(ChopsFile<T> file) {
        chopsFiles.add(file);
    }

    @Override
    public String toString() {
        return getKey().toString();
    }
}
