/*
 * Declares fetching a collection of chunks into a ChunkOutputStream; callers must handle the
 * InterruptedException it may throw.
 */
package com.nornetec.chops.service;

import com.nornetec.chops.model.Chunk;

import java.util.Collection;

public interface ChunkFetcherService {

    void fetchChunkStream(ChunkOutputStream chunkOutputStream, Collection<? extends Chunk> chunksToFetch)
            throws InterruptedException;
}
