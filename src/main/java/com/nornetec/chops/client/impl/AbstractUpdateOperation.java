/*
 * Writes one block of bytes to one or more file locations under the DLC directory and supplies
 * what an update planner needs to order such writes. Targets are added with addWriteTarget;
 * reserveBlocks and dependsOn then compare their byte ranges with other operations, dependencies
 * are recorded through addDependency, and getMark and setMark serve a topological sort. checkHash
 * and writeData are protected helpers for verifying bytes and copying them to every target. Each
 * DataWriter creates missing directories and files under a lock shared by all operations and
 * writes at its own offset.
 */
package com.nornetec.chops.client.impl;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.nornetec.chops.model.AbstractChunk;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsFile;
import com.nornetec.chops.model.Chunk;
import com.nornetec.chops.model.FileSystemChunk;
import com.nornetec.chops.service.impl.ChunkHashServiceImpl;
import com.nornetec.chops.values.ChunkHash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUpdateOperation implements UpdateOperation {
    /**
     * Number of extra attempts, each after a 200 ms pause, made when creating a directory,
     * creating a file or opening a file for writing fails.
     */
    private static final int RETRY_COUNT = 5;
    private static final Logger logger = LoggerFactory.getLogger(AbstractUpdateOperation.class);
    private final File dlcDirectory;

    private final ChopsDlcManifest<? extends Chunk> dlc;
    /**
     * Where in the source the bytes start; with length it forms the range [sourceOffset,
     * sourceOffset + length) that other operations' dependsOn compares with their write ranges.
     */
    private final long sourceOffset;
    protected final long length;
    private ImmutableList<String> targetCanonicalPaths;
    protected String targetCanonicalPath;

    /**
     * Dependencies on other update operations in ordering so that this one
     * wont break earlier ones.
     *
     * @see #dependsOn(UpdateOperation other)
     */
    public List<UpdateOperation> deps = ImmutableList.of();
    public TopologicalSortMarker mark = TopologicalSortMarker.NONE;
    /**
     * One entry per file location that receives the same bytes; writeData, reserveBlocks and
     * dependsOn all walk this list.
     */
    private List<DataWriter> writeTargets = new ArrayList<>();
    private boolean remote;

    protected AbstractUpdateOperation(boolean remote, long sourceOffset, long length, File dlcDirectory,
            ChopsDlcManifest<? extends Chunk> dlc) {
        this.remote = remote;
        this.dlcDirectory = dlcDirectory;
        this.dlc = dlc;
        this.sourceOffset = sourceOffset;
        this.length = length;
    }

    public ChopsDlcManifest<? extends Chunk> getDlc() {
        return dlc;
    }

    public File getDlcDirectory() {
        return dlcDirectory;
    }

    /**
     * Hashes data with a new ChunkHashServiceImpl on each call and throws a RuntimeException
     * naming both hashes on mismatch, so a caller that checks first never writes mismatched bytes.
     */
    protected void checkHash(ChunkHash expected, byte[] data) {
        ChunkHash md5 = new ChunkHashServiceImpl().getHash(data);
        if (!expected.equals(md5)) {
            logger.trace("wrong data {}", new String(data, Charsets.UTF_8));
            throw new RuntimeException("hash mismatch, expected " + expected + " actual " + md5);
        }

    }

    /**
     * Get zero-based position where the data starts in source file
     */
    public long getSourceOffset() {
        return sourceOffset;
    }

    /**
     * Get the length of the data that must be read
     */
    public long length() {
        return length;
    }

    /**
     * Checks if this data transfer has targets that clash with targets or sources
     * in other job.
     *
     * @param other
     * @return true if this copy should happen after other
     */
    public boolean dependsOn(UpdateOperation other) throws IOException {
        if (this == other) {
            return false;
        }
        // Only targets in the same canonical file as the other operation's source can clash; for
        // example this writing [100, 150) and the other reading [140, 160) gives 100 < 160 and 140
        // < 150, so this must run after the other.
        for (DataWriter thisWriter : getWriteTargets()) {
            if (thisWriter.getCanonicalPath().equals(other.getSourceCanonicalPath())) {
                long thisStart = thisWriter.getOffset();
                long thisEnd = thisStart + length();

                long otherStart = other.getSourceOffset();
                long otherEnd = otherStart + other.length();

                // any overlap, including ranges sharing one boundary
                if (thisStart < otherEnd && otherStart < thisEnd) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores transfers into a hashmap. Each file has a list of {@link UpdateOperation}s for
     * each block of of 128kB in it. If there are two operations that
     * affect a single block in the file, then the latter one has to be updated to
     * depend on the previous one.
     */
    @Override
    public void reserveBlocks(Map<String, List<UpdateOperation>[]> reservationSlotMap) throws IOException {
        for (DataWriter thisWriter : getWriteTargets()) {
            markClaims(reservationSlotMap, thisWriter.getCanonicalPath(), thisWriter.file.getLength(), thisWriter.offset,
                    this.length());
        }
    }

    /**
     * Adds this operation to each 131072-byte slot its write range touches, creating a file's slot
     * array on first use with 1 + length / 131072 entries and reusing it for later calls on the
     * same path. For example a 300000-byte file gets 3 slots, and 200 bytes written at offset
     * 131000 end at byte 131199, so slots 0 and 1 are claimed.
     */
    protected void markClaims(Map<String, List<UpdateOperation>[]> reservationSlotMap, String canonicalPath,
            long length, long offset, long transferLength) {
        @SuppressWarnings("unchecked")
        List<UpdateOperation>[] reservationSlots = reservationSlotMap.get(canonicalPath);

        if (reservationSlots == null) {
            //noinspection unchecked
            reservationSlots = new List[(int) (1 + length / 131072L)];
            reservationSlotMap.put(canonicalPath, reservationSlots);
        }

        long offsetInSlots = offset / 131072L;
        long lastSlot = (offset + transferLength - 1) / 131072L;
        for (; offsetInSlots <= lastSlot; offsetInSlots++) {
            List<UpdateOperation> reservationList = reservationSlots[(int) offsetInSlots];
            if (reservationList == null) {
                reservationList = new ArrayList<>();
                reservationSlots[(int) offsetInSlots] = reservationList;
            }
            reservationList.add(this);
        }
    }

    /**
     * Write data to target file at the position that job was
     * configured to work in.
     *
     * @param sourceData
     * @throws java.io.IOException
     */
    protected void writeData(byte[] sourceData) throws IOException, InterruptedException {
        // The same bytes go to every target in list order; an exception on one target leaves the
        // later targets unwritten.
        for (DataWriter writeTarget : getWriteTargets()) {
            writeTarget.writeTo(sourceData);
        }
    }

    @Override
    public List<UpdateOperation> getDependencies() {
        return deps;
    }

    @Override
    public void addDependency(UpdateOperation other) {
        // Dependencies are replaced by a new immutable list rather than changed in place, so a
        // caller still holding an earlier getDependencies result is not affected.
        ImmutableList.Builder<UpdateOperation> builder = ImmutableList.builder();
        builder.addAll(deps);
        builder.add(other);
        deps = builder.build();
    }

    @Override
    public void removeDependency(UpdateOperation dependency) {
        ImmutableList.Builder<UpdateOperation> builder = ImmutableList.builder();
        // Removal compares by identity and drops every occurrence.
        for (UpdateOperation existing : deps) {
            if (existing != dependency) {
                builder.add(existing);
            }
        }
        deps = builder.build();
    }

    @Override
    public TopologicalSortMarker getMark() {
        return mark;
    }

    @Override
    public void setMark(TopologicalSortMarker mark) {
        this.mark = mark;
    }

    public List<DataWriter> getWriteTargets() {
        return writeTargets;
    }

    @Override
    public void addWriteTarget(ChopsFile<? extends Chunk> chopsFile, AbstractChunk chunk, long offset) {
        writeTargets.add(new DataWriter(chopsFile, chunk, offset));
    }

    /**
     * Computed once and cached; targets added after the first call are not reflected, so call it
     * only after all addWriteTarget calls.
     */
    public ImmutableList<String> getTargetCanonicalPaths() throws IOException {
        if (targetCanonicalPaths == null) {
            ImmutableList.Builder<String> builder = ImmutableList.builder();
            for (DataWriter writeTarget : getWriteTargets()) {
                builder.add(new File(new File(getDlcDirectory(), getDlc().getDlcName()), writeTarget.getChopsFile().getPath()).getCanonicalPath());
            }
            targetCanonicalPaths = builder.build();
        }
        return targetCanonicalPaths;
    }

    /**
     * One destination of the shared bytes: a manifest file, the chunk it belongs to and the byte
     * offset where the data lands.
     */
    protected class DataWriter {
        private final long offset;
        private final ChopsFile file;
        private AbstractChunk chunk;
        private String canonicalPath;

        public DataWriter(ChopsFile file, AbstractChunk chunk, long offset) {
            this.file = file;
            this.chunk = chunk;
            this.offset = offset;
        }

        public void writeTo(byte[] sourceData) throws IOException, InterruptedException {
            // Locking on the ChopsFile serializes writes from different operations that target the
            // same file object.
            synchronized (file) {
                File target = resolveInsideBase(new File(getDlcDirectory(), getDlc().getDlcName()), file.getPath());

                // Directory and file creation is serialized across all operations, so two
                // operations do not race to create the same parent or file.
                synchronized (UpdateOperation.class) {
                    if (!target.exists()) {
                        File parentDirectory = target.getParentFile();
                        // mkdirs returns false when the directory already exists or appears
                        // meanwhile, so success is judged by exists() after up to five retries.
                        if (!parentDirectory.exists() && !parentDirectory.mkdirs()) {
                            for (int i = 0; i < RETRY_COUNT; i++) {
                                sleep(200);
                                if (parentDirectory.exists() || parentDirectory.mkdirs()) {
                                    break;
                                }
                            }
                            if (!parentDirectory.exists()) {
                                throw new IOException("could not create a directory " + parentDirectory.getAbsolutePath());
                            }
                        }

                        // createNewFile returns false when the file already exists, which counts
                        // as success once the retries end; only a still-missing file raises an
                        // IOException.
                        if (!target.createNewFile()) {
                            for (int i = 0; i < RETRY_COUNT; i++) {
                                sleep(200);
                                if (target.createNewFile()) {
                                    break;
                                }
                            }
                            if (!target.exists()) {
                                throw new IOException("could not create a new file " + target.getAbsolutePath());
                            }
                        }
                    }
                }

                try {
                    writeDataToFile(sourceData, target);
                } catch (FileNotFoundException e) {
                    logger.trace("FNFE", e);
                    if (!target.exists()) {
                        throw e;
                    }
                    for (int i = 0; i < RETRY_COUNT; i++) {
                        sleep(200);
                        try {
                            writeDataToFile(sourceData, target);
                            break;
                        } catch (FileNotFoundException e1) {
                            // retry
                            if (i == RETRY_COUNT - 1) {
                                throw e1;
                            }
                        }
                    }
                }
            }
        }

        private void sleep(int retry_wait) throws InterruptedException {
            Thread.sleep(retry_wait);
        }

        /**
         * Appending the separator keeps a sibling such as /d/packX from passing for base /d/pack;
         * path ../other/f canonicalizes to /d/other/f, which lacks the /d/pack/ prefix and is
         * rejected, as is a path naming the base itself.
         */
        private File resolveInsideBase(File base, String path) throws IOException {
            File target = new File(base, path);
            String basePath = base.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!target.getCanonicalPath().startsWith(prefix)) {
                throw new IOException("file path is outside of dlc directory: " + path);
            }
            return target;
        }

        private void writeDataToFile(byte[] sourceData, File target) throws IOException {
            RandomAccessFile targetFile = new RandomAccessFile(target, "rw");
            try {
                // The position stops at end of file, so position is below offset when the file is
                // shorter.
                long position = Math.min(offset, targetFile.length());
                targetFile.seek(position);
                if (position < offset) {
                    // Example: a 100-byte file with offset 2600 leaves 2500 bytes to fill, written
                    // as 1024, 1024 and 452 zero bytes, so the data starts exactly at offset 2600.
                    byte[] zeroed = new byte[1024];
                    long remaining = offset - position;
                    while (remaining > 0) {
                        int toWrite = (int) Math.min(remaining, zeroed.length);
                        targetFile.write(zeroed, 0, toWrite);
                        remaining -= toWrite;
                    }
                }
                targetFile.write(sourceData);
                // Forces the written bytes to the storage device before the file is closed.
                targetFile.getFD().sync();
            } finally {
                targetFile.close();
            }
        }

        public ChopsFile getChopsFile() {
            return file;
        }

        public AbstractChunk getChunk() {
            return chunk;
        }

        public long getOffset() {
            return offset;
        }

        public void setChunk(FileSystemChunk chunk) {
            this.chunk = chunk;
        }

        @Override
        public String toString() {
            return "DataWriter{" +
                    "file=" + file.getPath() +
                    ", offset=" + offset +
                    '}';
        }

        /**
         * Cached after the first call and built from the same directory and path as writeTo, so
         * dependsOn compares the name writeTo writes to, though without the inside-base check.
         */
        public String getCanonicalPath() throws IOException {
            if (canonicalPath == null) {
                canonicalPath = new File(new File(getDlcDirectory(), getDlc().getDlcName()), file.getPath()).getCanonicalPath();
            }
            return canonicalPath;
        }
    }
}
