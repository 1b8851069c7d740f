/*
 * Fetches a list of chunks in batches of five on a fixed thread pool and writes their decompressed
 * data, in list order, to a ChunkOutputStream. The fetchers of a batch run together, and the
 * method waits for all of them before measuring the batch's compressed byte rate. It then reads
 * and writes each result before the next batch starts. Interrupts are checked between steps and
 * reported to the output stream before being rethrown; any other batch failure is reported and the
 * batch is skipped. The pool is shut down however the method ends.
 */
package com.nornetec.chops.service.impl;

import com.nornetec.chops.model.Chunk;
import com.nornetec.chops.service.ChopsServiceConfig;
import com.nornetec.chops.service.ChunkFetcherService;
import com.nornetec.chops.service.ChunkHashService;
import com.nornetec.chops.service.ChunkOutputStream;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkFetcherServiceImpl implements ChunkFetcherService {

    /**
     * Serves as both the thread count and the batch size, so each batch fully occupies the pool.
     */
    private static final int PARALLEL_FETCH_COUNT = 5;
    private static final Logger logger = LoggerFactory.getLogger(ChunkFetcherServiceImpl.class);

    private final ChunkHashService chunkHashService;
    private final ChopsServiceConfig config;
    private final long timeout;

    public ChunkFetcherServiceImpl(ChopsServiceConfig config, ChunkHashService chunkHashService, int timeout, TimeUnit timeUnit) {
        this.chunkHashService = chunkHashService;
        this.config = config;
        this.timeout = timeUnit.toMillis(timeout);
    }

    @Override
    public void fetchChunkStream(ChunkOutputStream chunkOutputStream,
                              Collection<? extends Chunk> chunksToFetch) throws InterruptedException {
        // Copied to a list so chunks can be taken by index; the index passed along is the chunk's
        // position in this list.
        List<Chunk> chunks = new ArrayList<Chunk>(chunksToFetch);
        ExecutorService pool = Executors.newFixedThreadPool(PARALLEL_FETCH_COUNT);
        try {
            for (int i = 0; i < chunksToFetch.size();) {
                checkInterrupted();
                long start = System.currentTimeMillis();
                // With 12 chunks, the batches cover indices 0-4, 5-9 and 10-11.
                int lastIndex = Math.min(chunksToFetch.size(), i + PARALLEL_FETCH_COUNT);
                // Create the jobs for fetching the chunks
                List<ChunkFetcher> jobs = new ArrayList<ChunkFetcher>();
                int totalBytes = 0;
                for (; i < lastIndex; ++i) {
                    Chunk chunk = chunks.get(i);
                    totalBytes += chunk.getCompressedLength();
                    jobs.add(createFetcher(chunkOutputStream, i, chunk));
                }
                try {
                    // Invoke & wait for workers
                    List<Future<FetchResult>> workers = pool.invokeAll(jobs);
                    List<FetchResult> results = new ArrayList<FetchResult>();

                    for (Future<FetchResult> worker : workers) {
                        checkInterrupted();
                        // A fetcher that threw surfaces here as an ExecutionException, which the
                        // generic catch below turns into a reported batch failure.
                        results.add(worker.get());
                    }
                    long time = System.currentTimeMillis() - start;
                    double dataRate = Double.NaN;
                    if (time > 0) {
                        // Compressed bytes per second for the whole batch: for example, 1,000,000
                        // bytes in 500 ms gives 2,000,000; the rate stays NaN when the batch took
                        // under a millisecond.
                        dataRate = totalBytes / (time / 1000.0);
                    }
                    for (FetchResult result : results) {
                        byte[] data;
                        checkInterrupted();
                        InputStream byteStream = result.getByteStream();
                        try {
                            data = ByteStreams.toByteArray(byteStream);
                        } finally {
                            // Closing deletes the temporary file behind this result.
                            byteStream.close();
                        }

                        Chunk chunk = result.getChunk();
                        // A false return stops writing the rest of this batch, and the outer loop
                        // then goes on to the next batch.
                        if (!chunkOutputStream.write(data, chunk.getCompressedLength(), chunk.getHash(),
                            result.getIndex(), chunks.size(), dataRate)) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    chunkOutputStream.registerInterrupt(e);
                    throw e;
                } catch (Exception e) {
                    // A failed batch is reported and fetching continues with the next one
                    chunkOutputStream.registerFetchFailure(new IOException("failed to fetch result", e));
                }
            }
        } finally {
            // shutdownNow interrupts any fetcher still running, for example after an interrupt
            // ended the loop early.
            pool.shutdownNow();
        }

    }

    private void checkInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Thread death");
        }
    }


    protected ChunkFetcher createFetcher(ChunkOutputStream chunkOutputStream, int index, Chunk chunk) {
        // Protected so that a subclass can supply its own fetcher; the timeout is passed back in
        // as milliseconds.
        return new ChunkFetcher(config, chunkHashService, chunkOutputStream, index, chunk, (int) timeout, TimeUnit.MILLISECONDS);
    }
}
