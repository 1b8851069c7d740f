/*
 * Carries one fetched chunk's decompressing stream, together with the chunk and its position in
 * the fetch list.
 */
package com.nornetec.chops.service.impl;

import com.nornetec.chops.model.Chunk;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;

public class FetchResult {
    private final InputStream bytes;
    private final Chunk chunk;
    private final int index;

    public FetchResult(InputStream bytes, int index, Chunk chunk) {
        this.bytes = bytes;
        this.chunk = chunk;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public InputStream getByteStream() {
        return bytes;
    }

    public Chunk getChunk() {
        return chunk;
    }

    /**
     * Reads the whole uncompressed chunk and closes the stream (which deletes its temporary file).
     */
    public byte[] getBytes() throws IOException {
        // Works only once, since the stream is consumed and closed here; a later call, or a later
        // read through getByteStream, hits a closed stream.
        try (InputStream in = bytes) {
            return ByteStreams.toByteArray(in);
        }
    }
}
