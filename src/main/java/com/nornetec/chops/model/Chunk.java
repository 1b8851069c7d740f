package com.nornetec.chops.model;

import com.nornetec.chops.values.ChunkHash;

/**
 * A piece of a DLC file, named by the hash of its data.
 */
public interface Chunk {

    ChunkHash getHash();

    /** Uncompressed length in bytes. */
    int getLength();

    /** Length of the gzip data the repository serves for it. */
    int getCompressedLength();
}
