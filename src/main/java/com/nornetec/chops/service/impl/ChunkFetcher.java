/*
 * Downloads one gzip-encoded chunk over HTTP as a Callable, retries failed attempts, and hands
 * back a stream that yields the decompressed data. call builds the URL from the config and then
 * loops over fetchBytes. fetchBytes checks the content type and encoding, spools the compressed
 * body to a temporary file, compares its size with the chunk's compressed length, and returns a
 * GZIPInputStream over that file. The temporary file lives until the returned stream is closed, so
 * whoever receives the FetchResult owns that stream and must close it.
 */
package com.nornetec.chops.service.impl;

import com.nornetec.chops.model.Chunk;
import com.nornetec.chops.service.ChopsDataFetchingError;
import com.nornetec.chops.service.ChopsServiceConfig;
import com.nornetec.chops.service.ChunkHashService;
import com.nornetec.chops.service.ChunkOutputStream;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkFetcher implements Callable<FetchResult> {
    /**
     * Attempts before call gives up; with the linear back-off below, the waits add up to
     * 100+200+...+1900 ms = 19 s.
     */
    private static final int MAX_RETRIES = 20;
    private static final Logger log = LoggerFactory.getLogger(ChunkFetcherServiceImpl.class);
    private ChopsServiceConfig config;
    private ChunkOutputStream saver;
    private Chunk chunk;
    private int index;
    private final long timeout;

    public ChunkFetcher(ChopsServiceConfig config, ChunkHashService chunkHashService, ChunkOutputStream saver,
        int index, Chunk chunk, int timeout, TimeUnit timeUnit) {
        this.config = config;
        this.saver = saver;
        this.chunk = chunk;
        this.index = index;
        // Stored in milliseconds because it becomes both the connect timeout and the read timeout
        // of each attempt.
        this.timeout = timeUnit.toMillis(timeout);
    }

    @Override
    public FetchResult call() throws Exception {
        String url = makeUrl(chunk);

        int retries = 0;
        while (true) {
            InputStream bytes;
            try {
                bytes = fetchBytes(url, timeout, chunk.getCompressedLength());
            } catch (IOException e) {
                // Each failed attempt is reported to the output stream, including attempts that a
                // later retry recovers from.
                saver.registerFetchFailure(e);
                if (++retries >= MAX_RETRIES) {
                    throw new ChopsDataFetchingError("Failed to fetch chunk " + chunk.getHash(), e);
                }
                // Back-off grows linearly: 100 ms after the first failure, 200 ms after the
                // second, and so on.
                Thread.sleep(retries * 100);
                continue;
            } catch (Error e) {
                log.error("failed to fetch {} bytes data", chunk.getLength(), e);
                throw e;
            }
            return new FetchResult(bytes, index, chunk);
        }
    }

    String makeUrl(Chunk chunk) {
        // Without a distribution id, chunks come from a fixed local address instead of the
        // content-delivery base URL.
        if (config.getCloudfrontDistributionId() == null) {
            return String.format("%s%s/%s%s", "http://chops-local.example/chops.php/", "chunks", chunk.getHash().toString(),
                    ".chunk");
        } else {
            return config.getCloudfrontChunksBaseUrl() + "/" +chunk.getHash().toString() + ".chunk";
        }
    }

    public static InputStream fetchBytes(String url, long timeout, long dataLength) throws IOException {
        InputStream input = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            int t = (int) timeout;
            connection.setConnectTimeout(t);
            connection.setReadTimeout(t);
            // Asking for gzip matters because the checks below reject any response that is not
            // gzip-encoded, and the body is decompressed only after the size check.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            input = connection.getInputStream();
            String type = connection.getContentType();
            String encoding = connection.getContentEncoding();
            // The content type must match exactly, so a value carrying parameters such as a
            // charset is rejected.
            if (!type.equals("application/octet-stream")) {
                throw new IOException("Wrong content type " + type + " expected application/octet-stream in url " + url);
            }
            if (encoding == null || !encoding.equals("gzip")) {
                throw new IOException("Wrong encoding type " + encoding + " expected gzip in url " + url);
            }

            final File tmpFile = File.createTempFile("chops-tmp-", ".chunk");
            FileOutputStream out = new FileOutputStream(tmpFile);
            long realDataLength;
            boolean written = false;
            try {
                // The copy counts raw, still-compressed bytes, which is what compressedLength is
                // compared against.
                realDataLength = ByteStreams.copy(input, out);
                out.close();
                written = true;
            } finally {
                // On a failed copy, the file stream is closed quietly so that the copy's own
                // exception propagates, and the partial file is removed.
                if (!written) {
                    Closeables.close(out, true);
                    tmpFile.delete();
                }
            }
            input.close();

            // A short or over-long body counts as a failed attempt, because call catches this
            // IOException and retries.
            if (realDataLength != dataLength) {
                tmpFile.delete();
                throw new IOException("Wrong data size " + realDataLength + " expected " + dataLength);
            }
            // The temporary file is removed once the stream is closed
            FileInputStream in = new FileInputStream(tmpFile) {
                @Override
                public void close() throws IOException {
                    super.close();
                    if (!tmpFile.delete()) {
                        // After a failed first delete, up to ten more tries follow, 10 ms apart,
                        // stopping early once the file is gone.
                        int remaining = 10;
                        while (tmpFile.exists() && remaining-- > 0) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                // ignored, deletion is retried
                            }
                            if (!tmpFile.delete()) {
                                log.warn("failed to delete temporary file");
                            }
                        }
                    }
                }
            };
            // Decompression happens lazily as the caller reads, and closing this stream closes the
            // file stream and so deletes the file.
            return new GZIPInputStream(in);
        } catch (Exception e) {
            // Closes the connection stream on any failure, then rethrows the same exception.
            if (input != null) {
                input.close();
            }
            throw e;
        }
    }
}
