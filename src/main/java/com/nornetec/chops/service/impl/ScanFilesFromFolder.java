/*
 * Builds a manifest of every file under a folder, each with a SHA-256 hash, a Base64 SHA-512
 * checksum, a path relative to that folder and a list of hashed byte chunks. doScan walks the tree
 * and calls addFile for each file, which hashes it and calls createChunks. Files that parse as
 * DatFile are chunked range by range (header, then each contained file) through
 * generateChunksForRange; any other file is cut into sequential reads. Every chunk is at most
 * DEFAULT_CHUNK_SIZE bytes.
 */
package com.nornetec.chops.service.impl;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsFile;
import com.nornetec.chops.model.Chunk;
import com.nornetec.chops.model.FileSystemChunk;
import com.nornetec.chops.service.ChunkHashService;
import com.nornetec.chops.util.FileUtil;
import com.nornetec.chops.values.ChunkHash;
import com.nornetec.fileformats.DatFile;
import com.nornetec.fileformats.DatFileUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanFilesFromFolder {

    /**
     * 131072 bytes; the upper limit on one chunk in both the plain and the DatFile paths.
     */
    public static final int DEFAULT_CHUNK_SIZE = 128 * 1024; // 128 kB

    private static final String DLC_PATH = "dlc";

    private static final Logger log =
            LoggerFactory.getLogger(ScanFilesFromFolder.class);

    /**
     * Built once in the constructor, so repeated doScan calls keep adding to the same manifest.
     */
    private final ChopsDlcManifest<FileSystemChunk> result;

    private final File inputFolder;

    private final ChunkHashService chunkHashService;

    public ScanFilesFromFolder(ChunkHashService chunkHashService,
            ChopsDlcManifest<? extends Chunk> chopsDlcManifest, File inputFolder) {
        this.inputFolder = inputFolder;
        this.chunkHashService = chunkHashService;

        Preconditions.checkNotNull(inputFolder);
        // The manifest must start empty because scanned files are appended to a new manifest built
        // from it.
        Preconditions.checkArgument(chopsDlcManifest.getChopsFiles().size() == 0,
                "The DLC object should not have files yet");

        this.result = new ChopsDlcManifest<>(chopsDlcManifest);
    }

    /**
     * With excludeExisting, a file is skipped when File.equals matches it against any file under
     * parentFile's parent directory; parentFile must be non-null.
     */
    public ChopsDlcManifest<FileSystemChunk> doScan(boolean excludeExisting, File parentFile) {
        ArrayList<File> foundFiles = listFileTree(inputFolder);
        ArrayList<File> previousFiles = new ArrayList<>();
        // A parentFile with no parent component leaves previousFiles empty, so nothing is
        // excluded.
        if (parentFile.getParent() != null) {
            previousFiles = listFileTree(Paths.get(parentFile.getParent()).toFile());
        }
        for (File f : foundFiles) {
            if (!excludeExisting) {
                addFile(f);
            } else {
                if (!previousFiles.contains(f)) {
                    addFile(f);
                }
            }
        }
        return result;
    }

    /**
     * Adds a {@link ChopsFile} for a path to the results.
     */
    private void addFile(File path) {
        ChopsFile<FileSystemChunk> chopsFile = new ChopsFile<>();
        try {
            // The file is read twice, once per hash algorithm.
            HashCode sha256hash = Files.hash(path, Hashing.sha256());
            HashCode sha512hash = Files.hash(path, Hashing.sha512());

            chopsFile.setChecksum(BaseEncoding.base64().encode(sha512hash
                    .asBytes()));
            chopsFile.setHash(new ChunkHash(sha256hash));
        } catch (IOException e) {
            throw new RuntimeException("could not calculate hash for file "
                    + path.getAbsolutePath(), e);
        }
        // Stored path is relative to inputFolder, computed by FileUtil.
        chopsFile
                .setPath(FileUtil.getNormalizedPathWithoutPrefix(inputFolder, path));
        chopsFile
                .addChunks(createChunks(path, chunkHashService));
        result.addFile(chopsFile);
    }

    /**
     * Generates {@link FileSystemChunk}s for a single file.
     */
    @SneakyThrows
    public static ImmutableList<FileSystemChunk> createChunks(
            File path, ChunkHashService chunkHashService) {
        ImmutableList.Builder<FileSystemChunk> chunkListBuilder = ImmutableList
                .builder();
        String fileName = path.getPath();

        InputStream inputStream = null;

        // A null result means the file is not a DatFile, which selects the plain sequential
        // chunking below.
        DatFile dat = DatFileUtils.readDatFileOr(fileName, null);

        if (dat == null) {
            try {
                inputStream = new FileInputStream(path);

                int bytesRead;
                byte[] byteBuffer = new byte[DEFAULT_CHUNK_SIZE];
                long offset = 0;

                // Chunk boundaries follow what each read returns, so a chunk may be shorter than
                // the buffer mid-file; typically a 300 KiB file gives chunks at offsets 0, 131072
                // and 262144, the last 45056 bytes long.
                do {
                    bytesRead = inputStream.read(byteBuffer);
                    // in case of 0 byte files, the read method returns -1
                    if (bytesRead > 0) {
                        // The buffer is reused, so bytesRead is passed with it to the hash
                        // service.
                        chunkListBuilder
                                .add(new FileSystemChunk(path, offset, bytesRead,
                                                         chunkHashService.getHash(
                                                                 byteBuffer,
                                                                 bytesRead)));
                    }
                    offset += bytesRead;
                } while (bytesRead > 0);
            } catch (IOException e) {
                throw new RuntimeException("Reading file " + path);
            } finally {
                FileUtil.closeFileInputStream(inputStream);
            }
        } else {
            // The header range comes first, then each contained file in the order getFiles returns
            // them.
            generateChunksForRange(chunkListBuilder, path, dat.getHeaderRange(),
                                   chunkHashService);
            for (Path datFilePath : dat.getFiles()) {
                generateChunksForRange(chunkListBuilder, path,
                                       dat.getFileRange(datFilePath), chunkHashService);
            }
        }

        return chunkListBuilder.build();
    }

    private static void generateChunksForRange(
            ImmutableList.Builder<FileSystemChunk> chunkListBuilder, File path, Range<Long> range,
            ChunkHashService chunkHashService) {

        long rangeStart = range.lowerEndpoint();
        long rangeEnd = range.upperEndpoint();

        try (InputStream inputStream = new FileInputStream(path)) {
            // The upper endpoint is treated as exclusive: the range [100, 300000) spans 299900
            // bytes.
            int rangeLength = (int) (rangeEnd - rangeStart);

            // Each range opens its own stream and must skip exactly to its start, or the call
            // fails.
            if (inputStream.skip(rangeStart) != rangeStart) {
                throw new RuntimeException("unable to seek start position");
            }

            int bytesRead;

            // For [100, 300000) this yields chunks at 100 and 131172 of 131072 bytes each, then
            // 262244 of 37756 bytes.
            for (long i = rangeStart; i < rangeStart + rangeLength; i += bytesRead) {
                long offsetEnd = Math
                        .min(i + DEFAULT_CHUNK_SIZE, range.upperEndpoint());
                int chunkSize = (int) (offsetEnd - i);

                byte[] bytes = new byte[chunkSize];
                // readFully throws an IOException if the file ends before the chunk is filled; it
                // is rethrown unchecked.
                ByteStreams.readFully(inputStream, bytes);
                bytesRead = chunkSize;

                FileSystemChunk chunk = new FileSystemChunk(path, i, bytesRead,
                                                            chunkHashService
                                                                    .getHash(bytes));
                chunkListBuilder.add(chunk);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists all files recursively in a given folder.
     */
    public static ArrayList<File> listFileTree(File dir) {
        ArrayList<File> fileTree = new ArrayList<File>();
        // listFiles returns null for a non-directory or on an I/O error, which yields an empty
        // list.
        File[] files = dir.listFiles();
        if(files != null) {
            for (File entry : files) {
                if (entry.isFile()) {
                    fileTree.add(entry);
                } else {
                    // Any entry that is not a regular file is recursed into, so the result is a
                    // depth-first list in listFiles order.
                    fileTree.addAll(listFileTree(entry));
                }
            }
        }
        return fileTree;
    }
}
