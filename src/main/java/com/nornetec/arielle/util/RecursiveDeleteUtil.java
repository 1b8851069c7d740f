/*
 * Deletes a file or directory tree depth-first, children before their parent. Returns false if any
 * delete failed, and true for a path that does not exist.
 */
package com.nornetec.arielle.util;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecursiveDeleteUtil {

    private static final Logger log = LoggerFactory.getLogger(RecursiveDeleteUtil.class);

    public static boolean recursiveDelete(File f) {
        boolean retval = true;
        if (f.exists()) {
            if (f.isDirectory()) {
                File[] children = f.listFiles();
                if (children != null) {
                    retval = true;
                    for (File childFile : children) {
                        // Once one child fails, the && short-circuits, so the remaining children
                        // are not visited at all; the parent's own delete is still attempted.
                        if (retval && recursiveDelete(childFile)) {
                            retval = true;
                        } else {
                            retval = false;
                        }
                    }
                }
            }
            log.info("Deleting " + f);
            if (f.delete() == false) {
                log.warn("unable to clean up {}", f.getPath());
                retval = false;
            } else {
                retval = retval && true;
            }
        }
        return retval;
    }
}
