package com.nornetec.chops.model;

import com.google.common.collect.ImmutableList;
import com.nornetec.chops.values.ChunkHash;

import java.util.ArrayList;
import java.util.List;

/**
 * One file of a DLC: its path inside the DLC folder, length, hashes and the chunks it is made of,
 * in order.
 */
public class ChopsFile<T extends Chunk> {

    private String path;
    private long length;
    private ChunkHash hash;
    private String checksum;
    private List<T> chunks = new ArrayList<>();

    public String getPath() {
        return path;
    }

    public ChopsFile<T> setPath(String path) {
        this.path = path;
        return this;
    }

    public long getLength() {
        return length;
    }

    public ChunkHash getHash() {
        return hash;
    }

    public void setHash(ChunkHash hash) {
        this.hash = hash;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public ImmutableList<T> getChunks() {
        return ImmutableList.copyOf(chunks);
    }

    /** Appends chunks; the file grows by their length. */
    public ChopsFile<T> addChunks(List<? extends T> added) {
        for (T chunk : added) {
            chunks.add(chunk);
            length += chunk.getLength();
        }
        return this;
    }

    @Override
    public String toString() {
        return path + " (" + length + " bytes)";
    }
}
