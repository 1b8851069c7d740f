package com.nornetec.chops.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.hash.HashCode;

/**
 * Hash of a chunk's uncompressed data; its hex form names the chunk in the repository.
 */
public final class ChunkHash {

    private final HashCode hash;

    public ChunkHash(HashCode hash) {
        this.hash = hash;
    }

    @JsonCreator
    public ChunkHash(String hex) {
        this(HashCode.fromString(hex));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkHash && hash.equals(((ChunkHash) o).hash);
    }

    @Override
    public int hashCode() {
        return hash.hashCode();
    }

    @JsonValue
    @Override
    public String toString() {
        return hash.toString();
    }
}
