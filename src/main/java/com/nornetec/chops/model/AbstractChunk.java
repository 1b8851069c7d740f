package com.nornetec.chops.model;

import com.nornetec.chops.values.ChunkHash;

/**
 * Chunks are equal when their data is: same hash and length, wherever they are kept, so the chunks
 * a manifest needs can be subtracted by the chunks already on disk.
 */
public abstract class AbstractChunk implements Chunk {

    private final ChunkHash hash;
    private final int length;

    protected AbstractChunk(ChunkHash hash, int length) {
        this.hash = hash;
        this.length = length;
    }

    @Override
    public ChunkHash getHash() {
        return hash;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AbstractChunk && hash.equals(((AbstractChunk) o).hash) && length == ((AbstractChunk) o).length;
    }

    @Override
    public int hashCode() {
        return hash.hashCode();
    }

    @Override
    public String toString() {
        return hash + ":" + length;
    }
}
