package com.nornetec.chops.service.impl;

import com.nornetec.chops.model.Chunk;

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
}
