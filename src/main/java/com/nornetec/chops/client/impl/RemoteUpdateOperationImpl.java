/*
 * Fetches a single chunk from the remote source through the config's chunk fetcher, checks its
 * hash, and writes it to the targets inherited from AbstractUpdateOperation. Progress goes to two
 * models: the compressed length to the download model once the fetch returns, and the written byte
 * count to the install model after writeData succeeds. Any failure is logged and rethrown as a
 * RuntimeException from run.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.Chunk;
import com.nornetec.chops.service.ChopsServiceConfig;
import com.nornetec.chops.service.ChunkOutputStream;
import com.nornetec.chops.service.impl.ChunkHashServiceImpl;
import com.nornetec.chops.values.ChunkHash;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteUpdateOperationImpl extends AbstractUpdateOperation {
  private static final Logger logger = LoggerFactory.getLogger(RemoteUpdateOperationImpl.class);

  /**
   * Listener handed to the fetcher; its failure callbacks only log, and run takes the fetched
   * bytes from the fetcher's returned result rather than from this stream.
   */
  private ChunkOutputStream chunkOutputStream = new ChunkOutputStream() {
    @Override
    public boolean write(byte[] data, int numBytes, ChunkHash hash, int subIndex, int subCount, double speedBytesPerSecond) {
      return false;
    }

    @Override
    public void registerHashFailure() {
      logger.info("call to RemoteUpdateOperationImpl.registerHashFailure");
    }

    @Override
    public void registerFetchFailure(IOException e) {
      logger.info("call to RemoteUpdateOperationImpl.registerFetchFailure");
    }

    @Override
    public void registerLengthFailure() {
      logger.info("call to RemoteUpdateOperationImpl.registerLengthFailure");
    }

    @Override
    public void registerInterrupt(InterruptedException e) {
      logger.info("call to RemoteUpdateOperationImpl.registerInterrupt");
    }
  };
  private final ChopsServiceConfig config;


  UpdateProgressModel downloadUpdateModel;
  UpdateProgressModel installUpdateModel;

  public RemoteUpdateOperationImpl(ChopsServiceConfig config, long targetOffset, File dlcDir, ChopsDlcManifest<? extends Chunk> dlcManifest, UpdateProgressModel downloadUpdateModel, UpdateProgressModel installUpdateModel) {
    super(true, -1, targetOffset, dlcDir, dlcManifest);
    this.config = config;
    this.downloadUpdateModel = downloadUpdateModel;
    this.installUpdateModel = installUpdateModel;
  }

  @Override
  public String toString() {
    // Sets remove duplicate hashes and targets; each target is shown as path:start-end with end =
    // offset + chunk length, e.g. offset 100 and length 50 give "path:100-150".
    Set<ChunkHash> allHashes = new HashSet<>();
    Set<String> allTargetsWithOffsetLengths = new HashSet<>();
    for(DataWriter dw : getWriteTargets()) {
      allHashes.add(dw.getChunk().getHash());
      allTargetsWithOffsetLengths.add(dw.getChopsFile().getPath() + ":" + dw.getOffset() + "-" + (dw.getOffset() + dw.getChunk().getLength()));
    }
    final String remote = "remote fetch for " + allHashes + " writing to " + allTargetsWithOffsetLengths;
    return remote;
  }

  @Override
  public void run() {
    try {
      // Only the first write target's chunk is fetched, and writeData receives those bytes.
      Chunk chunk = getWriteTargets().get(0).getChunk();
      // Passes offset 0, the chunk and a limit of 10 with TimeUnit.SECONDS; call() returns the
      // fetched result whose bytes are used below.
      byte[] chunkBytes = config.createChunkFetcher(new ChunkHashServiceImpl(), chunkOutputStream, 0, chunk, 10, TimeUnit.SECONDS).call().getBytes();
      // Download progress is counted in compressed bytes and before the length and hash checks, so
      // a chunk that later fails is still counted.
      downloadUpdateModel.onProcessedBytes(chunk.getCompressedLength());

      // A length mismatch is only logged; checkHash is the check that runs next.
      if (chunkBytes.length != chunk.getLength()) {
        logger.warn("could not read all data (read {} bytes, required {} bytes)", chunkBytes.length, chunk.getLength());
      }
      ChunkHash hash = chunk.getHash();
      // Runs before writeData, so data reaches disk only after this check returns normally.
      checkHash(hash, chunkBytes);

      try {
        writeData(chunkBytes);
        installUpdateModel.onProcessedBytes(chunkBytes.length);
      } catch (IOException e) {
        logger.error("could not run update job", e);
        // This RuntimeException is caught by the outer catch as well, so the error is logged twice
        // before being wrapped again.
        throw new RuntimeException(e);
      }

    } catch (Exception e) {
      logger.error("could not run update job", e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public void createSelfContainedOperation() throws IOException {}

  @Override
  public String getSourceCanonicalPath() throws IOException {
    return "";
  }
}
