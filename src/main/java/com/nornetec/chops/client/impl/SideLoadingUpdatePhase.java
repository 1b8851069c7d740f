/*
 * Installs one or more dlcs from local zip packages rather than downloading them. run calls
 * actualRun, which reports states, sums manifest file lengths for progress, extracts each dlc's
 * inner zip entries under the update root, then writes every manifest, then deletes the outer
 * package files. Locks for all dlc keys are released in run's finally whatever the outcome; errors
 * are recorded through setError, and the final state and any failure are reported to the callback
 * after the unlock. Since unlock only warns for locks not held, the phase expects the caller to
 * have taken those locks.
 */
package com.nornetec.chops.client.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.nornetec.chops.client.UpdateCallback;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsFile;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.service.impl.FileSystemUpdateStateService;
import com.nornetec.chops.values.ChopsDlcKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes an update phase from sideloadable packages
 */
public class SideLoadingUpdatePhase implements Runnable {
  private final Logger logger = LoggerFactory.getLogger(SideLoadingUpdatePhase.class);
  private final DiscoveryResult discoveryResult;
  private final FileSystemUpdateStateService fileSystemUpdateService;
  private final UpdateCallback callback;
  /**
   * The first key is the main dlc whose manifest is reported in every callback; an empty list
   * makes dlcs.get(0) throw in the constructor.
   */
  private final ImmutableList<ChopsDlcKey> dlcs;
  private final ChopsDlcKey mainDlc;
  private final ChopsDlcManifest<DisembodiedChunk> mainDlcManifest;
  public SideLoadingUpdatePhase(
      FileSystemUpdateStateService fileSystemUpdateService,
      UpdateCallback callback, ImmutableList<ChopsDlcKey> dlcs, DiscoveryResult discoveryResult) {
    Preconditions.checkNotNull(discoveryResult);
    this.discoveryResult = discoveryResult;
    this.fileSystemUpdateService = fileSystemUpdateService;
    this.callback = callback;
    this.dlcs = dlcs;
    mainDlc = dlcs.get(0);
    mainDlcManifest = discoveryResult.getManifest(mainDlc);
  }

  /**
   * Stays null until setError records a failure or run defaults it to COMPLETED.
   */
  private UpdateCallback.UpdateState finalState;
  private Throwable finalException;

  @Override
  public void run() {
    try {
      actualRun();
    } catch (Throwable e) {
      logger.error("Sideloading failed", e);
      setError(UpdateCallback.UpdateState.UPDATE_NOT_POSSIBLE, e);
    } finally {
      // Unlocking happens before the final callbacks, so a listener reacting to completion sees
      // the locks already released.
      LockingUtil.globalChopsUnlock(LockingUtil.getLocksForDlcKeys(dlcs));
    }

    try {
      // Null here means no error was recorded during actualRun.
      if (finalState == null) {
        finalState = UpdateCallback.UpdateState.COMPLETED;
      }
      callback.onStateChange(mainDlcManifest, finalState);
      if (finalState != UpdateCallback.UpdateState.COMPLETED) {
        callback.onUpdateFailed(mainDlcManifest, finalException);
      }
    } catch (Throwable e) {
      logger.error("Final callbacks failed", e);
    }
  }

  public synchronized void setError(UpdateCallback.UpdateState error, Throwable exception) {
    Preconditions.checkArgument(error != UpdateCallback.UpdateState.COMPLETED);
    Preconditions.checkArgument(exception != null);
    Preconditions.checkArgument(error != null);
    // The first recorded error and exception win; later calls keep them and only fill whichever is
    // still null.
    Preconditions.checkState(finalState != UpdateCallback.UpdateState.COMPLETED);

    if (finalState == null) {
      finalState = error;
    }
    if (finalException == null) {
      finalException = exception;
    }
  }

  private void actualRun() throws IOException {
    // The three phases are reported back to back, since sideloading has no separate analysis or
    // download step.
    callback.onStateChange(mainDlcManifest, UpdateCallback.UpdateState.ANALYZING_INSTALLATION);
    callback.onStateChange(mainDlcManifest, UpdateCallback.UpdateState.ANALYZING_UPDATE_JOBS);
    callback.onStateChange(mainDlcManifest, UpdateCallback.UpdateState.DOWNLOADING_AND_UPDATING);

    long total = 0;
    for(ChopsDlcKey key : dlcs) {
      total += calculateTotalSize(key);
    }

    // One model covers all dlcs, with the total as the sum of manifest file lengths, e.g. dlcs of
    // 300 and 700 bytes give 1000; uncompressed bytes written are reported against it.
    UpdateProgressModel progressModel = new UpdateProgressModel(total) {
      @Override
      protected void onSample() {
        callback.onUpdateProgress(mainDlcManifest, getReadySample().getPercentage(), getReadySample().getSecondsRemaining(), getReadySample().getEstimatedBytesPerSecond());
      }
    };

    for(ChopsDlcKey key : dlcs) {
      runInternal(key, progressModel);
    }
    // Manifests are written only after every dlc extracted, so an extraction failure leaves no new
    // manifest; packages are deleted only after all manifests are written.
    for(ChopsDlcKey key : dlcs) {
      writeManifest(key);
    }
    for(ChopsDlcKey key : dlcs) {
      removeSideloadingFile(key);
    }
  }

  private void writeManifest(ChopsDlcKey dlcKey) throws IOException {
    final ChopsDlcManifest<DisembodiedChunk> manifest = discoveryResult.getManifest(dlcKey);
    fileSystemUpdateService.setLocalManifest(manifest);
  }

  private long calculateTotalSize(ChopsDlcKey dlcKey) {
    long total = 0;
    for (ChopsFile<DisembodiedChunk> file : discoveryResult.getManifest(dlcKey).getChopsFiles()) {
      total += file.getLength();
    }
    return total;
  }

  private void runInternal(ChopsDlcKey dlcKey, UpdateProgressModel updateProgressModel) throws IOException {
    final DlcSideloadInfo sideloadableInfo = discoveryResult.getSideloadableInfo(dlcKey);
    final ChopsDlcManifest<DisembodiedChunk> manifest = discoveryResult.getManifest(dlcKey);

    ZipFile outerZipFile = openZipFile(sideloadableInfo.getOuterZipFileLocation());
    ZipInputStream innerZipStream = openInnerZip(outerZipFile, sideloadableInfo.getInnerZipEntryName());
    // Built after both zips are open; if opening the inner zip fails, openInnerZip closes the
    // outer file itself before rethrowing.
    Map<String, ChopsFile<DisembodiedChunk>> fileMap = createFileMap(manifest);

    try {
      streamInnerZipIntoDisk(manifest, innerZipStream, fileMap, updateProgressModel);
    } catch (IOException e) {
      logger.error("failed to stream sideload dlc to disk", e);
      throw e;
    } finally {
      // Both closes run even if streaming failed, inner stream first, and close errors are logged
      // so they don't hide the original exception.
      try {
        innerZipStream.close();
      } catch (IOException e) {
        logger.error("Closing inner zip stream", e);
      }
      try {
        outerZipFile.close();
      } catch (IOException e) {
        logger.error("Closing outer zip file", e);
      }
    }
  }

  private void streamInnerZipIntoDisk(ChopsDlcManifest<DisembodiedChunk> dlc, ZipInputStream innerZipZipStream, Map<String, ChopsFile<DisembodiedChunk>> filesInDlc, UpdateProgressModel updateProgressModel) throws IOException {

    ZipEntry entry;
    // Entries not found in the manifest map are skipped; each match is written to root + "/dlc/" +
    // the entry name, e.g. "game/bin/a.dat" goes to root/dlc/game/bin/a.dat.
    while ((entry = innerZipZipStream.getNextEntry()) != null) {
      String name = entry.getName();
      logger.info("installing entry {}", name);
      final ChopsFile<DisembodiedChunk> chopsFile = filesInDlc.get(name);
      if (chopsFile != null) {
        // The zip stream's read returns -1 at the end of the current entry, so write copies only
        // this entry's data.
        write(fileSystemUpdateService.getUpdateFileRootPath() + "/dlc/" + name, innerZipZipStream, updateProgressModel);
      } else {
        logger.warn("extra file in zip {}, skipping", name);
      }
    }
  }

  private Map<String, ChopsFile<DisembodiedChunk>> createFileMap(ChopsDlcManifest<DisembodiedChunk> dlc) {
    Map<String, ChopsFile<DisembodiedChunk>> all = new HashMap<>();
    for(ChopsFile<DisembodiedChunk> file : dlc.getChopsFiles()) {
      // Keys combine dlc name and file path, e.g. dlc "game" and path "bin/a.dat" give
      // "game/bin/a.dat" and "/game/bin/a.dat".
      String zipPathExpected = dlc.getDlcName() + "/" + file.getPath();
      // zip entry names may come with or without a leading slash
      all.put(zipPathExpected, file);
      all.put("/" + zipPathExpected, file);
    }
    return all;
  }


  private ZipInputStream openInnerZip(ZipFile outerZipFile, String innerZipEntryName) throws IOException {
    try {
      ZipEntry innerEntry = outerZipFile.getEntry(innerZipEntryName);
      // getEntry returns null for a missing entry; turning that into an IOException routes it
      // through the catch that closes the outer file.
      if (innerEntry == null) {
        throw new IOException("inner dlc package not found: " + innerZipEntryName);
      }
      InputStream in = outerZipFile.getInputStream(innerEntry);
      // The inner zip is read as a stream straight from the outer entry, without extracting it to
      // disk first.
      return new ZipInputStream(in);
    } catch (IOException e) {
      logger.error("failed to open inner dlc package {}", innerZipEntryName, e);
      close(outerZipFile);
      try {
        outerZipFile.close();
      } catch (IOException e1) {
        e1.printStackTrace();
      }
      throw e;
    }
  }

  private void close(ZipFile outerZipFile) {
    try {
      outerZipFile.close();
    } catch (IOException e) {
      logger.error("failed to close zip file", e);
    }
  }

  private ZipFile openZipFile(File zipFileLocation) throws IOException {
    return new ZipFile(zipFileLocation);
  }

  private void removeSideloadingFile(ChopsDlcKey dlcKey) {
    final File file = discoveryResult.getSideloadableInfo(dlcKey).getOuterZipFileLocation();
    // A package file that is already gone is skipped, and a failed delete is only logged so the
    // completed install is not marked as failed.
    if (file.exists()) {
      logger.info("Removing sideload dlc {}", file);
      if (!file.delete()) {
        logger.error("Removing sideload dlc {} failed!", file);
      }
    }
  }

  private void write(String oStreamUrl, InputStream inputStream, UpdateProgressModel updateProgressModel) throws IOException {
    int written = 0;
    File outputFile = new File(oStreamUrl);
    // Missing parent directories are created; an existing file is truncated when the
    // FileOutputStream opens it.
    if (!outputFile.exists()) {
      outputFile.getParentFile().mkdirs();
      outputFile.createNewFile();
    }
    FileOutputStream oStream = new FileOutputStream(outputFile);
    try {
      // Copies in 64 KiB reads, reporting each read's byte count to the shared progress model.
      byte[] writebuffer = new byte[65536];
      int readBytes;

      while ((readBytes = inputStream.read(writebuffer)) != -1) {
        written += readBytes;
        oStream.write(writebuffer, 0, readBytes);
        updateProgressModel.onProcessedBytes(readBytes);
      }
    } finally {
      // Flush and close run even when a read or write throws, so the output file handle is
      // released.
      oStream.flush();
      oStream.close();
    }

    logger.trace("wrote {} bytes to {}", written, outputFile.getAbsolutePath());
  }
}
