/*
 * Keeps an in-memory index of the entries of one container file: an ordered list of entry
 * descriptors, a version, and the offset where the header ends. Lookups find entries by relative
 * path with a linear scan, and reading streams an entry's content through its descriptor.
 * getFileRange works out an entry's byte span by summing the sizes of the entries before it,
 * starting at the header end. That sum only holds if addFiles receives entries in the order their
 * data is stored, and if the version and header end are set before ranges are requested.
 */
package com.nornetec.fileformats;

import com.nornetec.fileformats.DatFileUtils.FileInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;

public class DatFile {

    private final Path datFile;
    private int version;
    private ImmutableList<FileInfo> files = ImmutableList.of();
    private long headerEndIndex;

    DatFile(Path datFile) {
        this.datFile = datFile.normalize();
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isCompressed() {
        // Only version 43 counts as compressed, and this decides whether getFileRange sums
        // compressed or plain sizes.
        return version == 43;
    }

    public boolean containsFile(Path path) {
        for (FileInfo fi : files) {
            if (fi.relativePath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    public byte[] readData(Path path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        readData(path, out);
        byte[] bytes = out.toByteArray();
        return bytes;
    }

    public void readData(Path path, OutputStream out) {
        FileInfo fi = null;

        // If paths repeat, the first entry with an equal path wins. A path that matches nothing
        // throws instead of writing nothing.
        for (final FileInfo info : files) {
            if (info.relativePath.equals(path)) {
                fi = info;
                break;
            }
        }

        if (fi == null) {
            throw new RuntimeException(String.format(Locale.ROOT, "file %s not found in %s", path, datFile));
        }

        // The entry stream is closed even when copying fails. An IOException is rethrown
        // unchecked, with both paths in the message.
        try (InputStream in = fi.getInputStream()) {
            ByteStreams.copy(in, out);
        } catch (IOException e) {
            throw new RuntimeException(String.format(Locale.ROOT, "could not read file %s from dat %s", path, datFile), e);
        }
    }

    public Set<Path> getFiles() {
        // The set drops repeated paths and keeps list order.
        ImmutableSet.Builder<Path> builder = ImmutableSet.builder();
        for (FileInfo fi : files) {
            builder.add(fi.relativePath);
        }
        return builder.build();
    }

    public Path getDatPath() {
        return datFile;
    }

    public void addFiles(Iterable<? extends FileInfo> files) {
        // Builds a new immutable list of the old entries followed by the new ones, so an append
        // leaves the offsets of earlier entries unchanged.
        ImmutableList.Builder<FileInfo> builder = ImmutableList.builder();
        builder.addAll(this.files);
        builder.addAll(files);
        this.files = builder.build();
    }

    public Range<Long> getHeaderRange() {
        return Range.closedOpen(0L, headerEndIndex);
    }

    public void setHeaderEndIndex(long headerEndIndex) {
        this.headerEndIndex = headerEndIndex;
    }

    public Range<Long> getFileRange(Path changedFile) {
        // Example: with the header ending at 100 and entries a (10 bytes) then b (20 bytes), a
        // spans [100, 110) and b spans [110, 130). A path that is not listed throws.
        long totalFileDataOffset = headerEndIndex;

        for (FileInfo fi : files) {
            final long fileDataSize;
            if (isCompressed()) {
                fileDataSize = fi.compressedSize;
            } else {
                fileDataSize = fi.size;
            }
            if (fi.relativePath.equals(changedFile)) {
                return Range.closedOpen(totalFileDataOffset, totalFileDataOffset + fileDataSize);
            } else {
                totalFileDataOffset += fileDataSize;
            }
        }
        throw new RuntimeException("no such file found " + changedFile);
    }

}
