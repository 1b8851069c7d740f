/*
 * Locates a chunk's bytes in a local file at a start offset, so data already on disk can match a
 * chunk a manifest needs. Equality ignores file and offset, and the compressed length equals the
 * plain length.
 */
package com.nornetec.chops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.chops.values.ChunkHash;

import java.io.File;

/**
 * A chunk's data found in a local file at an offset.
 */
public class FileSystemChunk extends AbstractChunk {

    private final File file;
    /**
     * Byte offset where the chunk starts in the file; the chunk covers startOffset up to
     * startOffset + length.
     */
    private final long startOffset;

    @JsonCreator
    public FileSystemChunk(@JsonProperty("file") File file, @JsonProperty("startOffset") long startOffset,
                           @JsonProperty("length") int length, @JsonProperty("hash") ChunkHash hash) {
        super(hash, length);
        this.file = file;
        this.startOffset = startOffset;
    }

    public File getFile() {
        return file;
    }

    public long getStartOffset() {
        return startOffset;
    }

    /**
     * Returns the same value as getStartOffset, but Jackson ignores it, so the offset is
     * serialized only once.
     */
    @JsonIgnore
    public long getStartOffsetInFile() {
        return startOffset;
    }

    /** Local data is not compressed. */
    @JsonIgnore
    @Override
    public int getCompressedLength() {
        return getLength();
    }

    @Override
    public String toString() {
        return super.toString() + "@" + file + ":" + startOffset;
    }
}
