/*
 * Update operation that copies one chunk out of an existing local file into the write targets held
 * by the superclass. run reads the chunk's bytes at its offset in the source file, checks them
 * against the chunk hash, and hands them to writeData. reserveBlocks adds a claim on the source
 * byte range to the claims made by the superclass. createSelfContainedOperation copies the bytes
 * into a temporary file and clears the dependencies, so the operation no longer reads from the
 * original file.
 */
package com.nornetec.chops.client.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.Chunk;
import com.nornetec.chops.model.FileSystemChunk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class UpdateOperationImpl extends AbstractUpdateOperation {

    private final static Logger logger = LoggerFactory.getLogger(UpdateOperationImpl.class);
    /**
     * Once true, sourceFile is the temporary copy, and the chunk data starts at its offset 0.
     */
    private boolean selfContained;
    /**
     * Cached canonical form of sourceFile; it is reset to null whenever sourceFile is replaced.
     */
    private String sourceCanonicalPath;
    private File sourceFile;
    private final FileSystemChunk localChunk;

    public UpdateOperationImpl(File targetDirectory, ChopsDlcManifest<? extends Chunk> targetManifest, FileSystemChunk localChunk) {
        super(false, localChunk.getStartOffsetInFile(), localChunk.getLength(), targetDirectory, targetManifest);
        this.sourceFile = localChunk.getFile();
        this.localChunk = localChunk;
    }

    @Override
    public final String toString() {
        Set<String> targetStrings = new HashSet<String>();
        for(DataWriter w : getWriteTargets()) {
            // Each target is rendered as path:start-end; a set is used, so identical targets
            // appear once.
            targetStrings.add(w.getChopsFile().getPath() + ":" + w.getOffset() + "-" + (w.getOffset() + w.getChunk().getLength()));
        }

        //truncate paths
        String sourcePath = sourceFile.getPath();
        // Shortens the path so it starts at "/dlc/". Example: "/opt/game/dlc/pack/data.bin"
        // becomes "/dlc/pack/data.bin". A path that does not contain "/dlc/", such as a temporary
        // copy, is shown whole.
        if(sourcePath.contains("/dlc/")) {
            sourcePath = sourcePath.substring(sourcePath.indexOf("/dlc/"));
        }

        return "local " + (selfContained ? "self contained " : "") + "write from " + sourcePath + ":" + getSourceOffset() + "-" + (getSourceOffset() + localChunk.getLength()) + " (hash: " + localChunk.getHash() + ") " + " writing to " + targetStrings;
    }

    @Override
    public final void run() {
        logger.trace("running update {}", toString());
        //do simple, dirty local shuffle without any regard to disk locality
        FileInputStream is = null;
        try {
            // The buffer size is cast to int, so a chunk must fit in a Java array.
            byte[] payload = new byte[(int) length];
            is = new FileInputStream(sourceFile);
            // A self-contained copy holds the data at the start of its temporary file.
            long sourceOffset = selfContained ? 0 : localChunk.getStartOffsetInFile();
            if(sourceOffset > 0) {
                long skipped = is.skip(sourceOffset);
                if(sourceOffset != skipped) {
                    throw new IOException("could not skip to correct position");
                }
            }
            // A single read call must fill the buffer; fewer bytes than the chunk length raises
            // IOException.
            if(payload.length != is.read(payload)) {
                throw new IOException("could not read all data");
            }
            // Closed early here; the finally block closes again and ignores any error from that
            // second close.
            is.close();
            // Runs before writeData, so the bytes are checked before anything is written.
            checkHash(localChunk.getHash(), payload);
            writeData(payload);

        } catch(IOException e) {
            logger.error("could not run update job", e);
            // run declares no checked exceptions, so I/O failures and interruption are rethrown
            // unchecked after logging.
            throw new RuntimeException(e);
        } catch(InterruptedException e) {
            logger.error("could not run update job was cancelled", e);
            throw new RuntimeException(e);
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch(IOException e) {
                    //ignore
                }
            }
        }
    }

    @Override
    public final void reserveBlocks(Map<String, List<UpdateOperation>[]> reservationSlotMap) throws IOException {
        super.reserveBlocks(reservationSlotMap);
        // Claims the byte range from getSourceOffset to getSourceOffset plus length in the source
        // file, keyed by its canonical path.
        markClaims(reservationSlotMap, getSourceCanonicalPath(), sourceFile.length(), getSourceOffset(), length);
    }

    @Override
    public final void createSelfContainedOperation() throws IOException {
        // Makes the call idempotent; a second call leaves the existing temporary copy in place.
        if(selfContained) {
            return; //already done
        }
        selfContained = true;

        byte[] payload = new byte[(int) length];
        FileInputStream is = null;
        try {
            is = new FileInputStream(sourceFile);
            if(localChunk.getStartOffsetInFile() > 0) {
                long skipped = is.skip(localChunk.getStartOffsetInFile());
                if(localChunk.getStartOffsetInFile() != skipped) {
                    throw new IOException("could not skip to correct position");
                }
            }
            if(payload.length != is.read(payload)) {
                throw new IOException("could not read all data");
            }
        } finally {
            if(is != null) {
                is.close();
            }
        }
        //replace
        this.sourceFile = File.createTempFile(sourceFile.getName() + "-", ".tmp");
        this.sourceFile.deleteOnExit();
        // Clears the cache so getSourceCanonicalPath resolves the temporary file instead of the
        // old source.
        this.sourceCanonicalPath = null;
        Files.write(payload, sourceFile);
        // Only the first write target gets its chunk replaced; the new chunk points at offset 0 of
        // the copy and keeps the original hash.
        getWriteTargets().get(0).setChunk(new FileSystemChunk(sourceFile, 0, payload.length, localChunk.getHash()));

        //local file is now self-contained, so there cannot be dependencies
        this.deps = ImmutableList.of();
    }

    @Override
    public final String getSourceCanonicalPath() throws IOException {
        // Resolved lazily on the first call and reused afterwards.
        if(sourceCanonicalPath == null) {
            sourceCanonicalPath = sourceFile.getCanonicalPath();
        }
        return sourceCanonicalPath;
    }
}
