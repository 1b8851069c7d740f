package com.nornetec.chops.service;

import com.nornetec.chops.model.Chunk;
import com.nornetec.chops.service.impl.ChunkFetcher;

import java.util.concurrent.TimeUnit;

/**
 * Where one environment's DLC repository serves manifests and chunks.
 */
public interface ChopsServiceConfig {

    /** Whether unknown JSON properties fail deserialization. */
    boolean getStrictJson();

    String getCloudfrontChunksBaseUrl();

    String getCloudfrontManifestsBaseUrl();

    /** Null for the local repository, whose chunk URLs are fixed. */
    String getCloudfrontDistributionId();

    ChunkFetcher createChunkFetcher(ChunkHashService chunkHashService, ChunkOutputStream chunkOutputStream,
                                    int chunkIndex, Chunk chunk, int timeout, TimeUnit timeUnit);
}
