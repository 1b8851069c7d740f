/*
 * Static file helpers for relative paths and for closing streams quietly.
 */
package com.nornetec.chops.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileUtil {

    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    private FileUtil() {
    }

    /** The path of a file below base, relative to it, with '/' separators. */
    public static String getNormalizedPathWithoutPrefix(File base, File path) {
        // For example, base /a/ and path /a/b/c.txt give b/c.txt. If path is not below base,
        // relativize returns it unchanged, so the result is its absolute path.
        return base.toURI().relativize(path.toURI()).getPath();
    }

    /**
     * A null stream is ignored, and a failed close is logged rather than thrown.
     */
    public static void closeFileInputStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                log.warn("closing {} failed", in, e);
            }
        }
    }
}
