/*
 * Creates a missing empty file at a manifest path under the DLC directory, refusing any path that
 * resolves outside it, and leaves an existing file untouched. It reads no source data, reports
 * zero length and keeps its own dependency list empty.
 */
package com.nornetec.chops.client.impl;

import com.google.common.collect.ImmutableList;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsFile;
import com.nornetec.chops.model.Chunk;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateEmptyFileUpdateOperation extends AbstractUpdateOperation {
    private static final Logger logger = LoggerFactory.getLogger(CreateEmptyFileUpdateOperation.class);
    private final File targetFile;
    private String targetCanonicalPath;
    /**
     * This class keeps its own mark, which getMark and setMark below use instead of the inherited
     * field.
     */
    private TopologicalSortMarker mark = TopologicalSortMarker.NONE;

    public CreateEmptyFileUpdateOperation(File dlcDirectory, ChopsDlcManifest<? extends Chunk> dlc, ChopsFile<? extends Chunk> target) {
        // Source offset -1 and length 0 are passed up, but getSourceOffset and length below report
        // 0.
        super(false, -1, 0, dlcDirectory, dlc);
        this.targetFile = new File(new File(getDlcDirectory(), dlc.getDlcName()), target.getPath());
    }

    @Override
    public String toString() {
        String targetPath;
        try {
            targetPath = getTargetCanonicalPaths().toString();
        } catch (IOException e) {
            targetPath = targetFile.getAbsolutePath();
        }
        return "create empty file " + targetPath;
    }

    public void run() {
        try {
            logger.trace("creating empty file {}", targetCanonicalPath);
            // The path check runs before any directory or file is created.
            checkInsideBase(new File(getDlcDirectory(), getDlc().getDlcName()), targetFile);
            if (!targetFile.exists()) {
                File dir = targetFile.getParentFile();
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        throw new RuntimeException("could not parent directory for target file " + targetFile.getAbsolutePath());
                    }
                }
                if (!targetFile.createNewFile()) {
                    throw new RuntimeException("could not create file " + targetFile.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            // Every IOException, including a path outside the DLC directory, surfaces from run as
            // a RuntimeException.
            throw new RuntimeException(e);
        }

    }

    private static void checkInsideBase(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!target.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("file path is outside of dlc directory: " + target.getPath());
        }
    }

    @Override
    public ImmutableList<String> getTargetCanonicalPaths() throws IOException {
        if (targetCanonicalPath == null) {
            targetCanonicalPath = targetFile.getCanonicalPath();
        }
        return ImmutableList.of(targetCanonicalPath);
    }

    @Override
    public String getSourceCanonicalPath() throws IOException {
        return "";
    }

    @Override
    public long getSourceOffset() {
        return 0;
    }

    @Override
    public long length() {
        return 0;
    }

    @Override
    public void createSelfContainedOperation() {
        // not a lot to do here
    }

    @Override
    public List<UpdateOperation> getDependencies() {
        return ImmutableList.of();
    }

    /**
     * A dependency added here is discarded, so getDependencies always returns an empty list.
     */
    @Override
    public void addDependency(UpdateOperation other) {
        // dependencies are not tracked for this operation
    }

    @Override
    public TopologicalSortMarker getMark() {
        return mark;
    }

    @Override
    public void setMark(TopologicalSortMarker mark) {
        this.mark = mark;
    }
}
