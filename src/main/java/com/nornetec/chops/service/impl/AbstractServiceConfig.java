/*
 * Base config that derives both content-delivery base URLs from one domain name supplied by a
 * subclass, and builds ChunkFetcher tasks bound to itself.
 */
package com.nornetec.chops.service.impl;

import com.nornetec.chops.model.Chunk;
import com.nornetec.chops.service.ChopsServiceConfig;
import com.nornetec.chops.service.ChunkHashService;
import com.nornetec.chops.service.ChunkOutputStream;

import java.util.concurrent.TimeUnit;

public abstract class AbstractServiceConfig implements ChopsServiceConfig {

    public AbstractServiceConfig() {
    }

    @Override
    public String getCloudfrontChunksBaseUrl() {
        return "https://" + getCloudfrontDomainName() + "/chunks";
    }

    @Override
    public String getCloudfrontManifestsBaseUrl() {
        return "https://" + getCloudfrontDomainName();
    }

    @Override
    public ChunkFetcher createChunkFetcher(ChunkHashService chunkHashService, ChunkOutputStream chunkOutputStream,
                                           int chunkIndex, Chunk chunk,
                                           int timeout, TimeUnit timeUnit) {
        return new ChunkFetcher(this, chunkHashService, chunkOutputStream, chunkIndex, chunk, timeout, timeUnit);

    }

    /**
     * Package-private, so concrete configs must live in this package to implement it.
     */
    abstract String getCloudfrontDomainName();
}
