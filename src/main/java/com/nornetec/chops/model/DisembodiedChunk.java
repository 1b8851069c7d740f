/*
 * Describes a chunk from manifest data: its hash and uncompressed length plus the compressed
 * length the repository gives for it.
 */
package com.nornetec.chops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.chops.values.ChunkHash;

/**
 * A chunk as a manifest describes it, not yet on disk.
 */
public class DisembodiedChunk extends AbstractChunk {

    /**
     * Equality comes from AbstractChunk and ignores this field, so two descriptions of the same
     * data with different compressed lengths are equal.
     */
    private final int compressedLength;

    @JsonCreator
    public DisembodiedChunk(@JsonProperty("hash") ChunkHash hash, @JsonProperty("length") int length,
                            @JsonProperty("compressedLength") int compressedLength) {
        super(hash, length);
        this.compressedLength = compressedLength;
    }

    @Override
    public int getCompressedLength() {
        return compressedLength;
    }
}
