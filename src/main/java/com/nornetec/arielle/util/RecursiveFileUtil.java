/*
 * Deletes, moves and lists file trees on disk. recursiveDelete removes children depth first before
 * the node itself and reports any failure as false. move carries a directory's contents into a
 * target by renaming files and recursing into subdirectories. listFiles flattens a tree into its
 * plain files.
 */
package com.nornetec.arielle.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecursiveFileUtil {
  private static final Logger log = LoggerFactory.getLogger(RecursiveFileUtil.class);

  public static boolean recursiveDelete(File file) {
    if (!file.exists()) {
      // Deleting non existent file - return as success
      return true;
    }
    boolean success = true;
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      if (files != null) {
        for (File child : files) {
          // Once one child fails, success stays false and, because of the short-circuit, later
          // children are skipped rather than deleted.
          if (success && recursiveDelete(child)) {
            success = true;
          }
          else {
            success = false;
          }
        }
      }
    }
    // Delete the file itself if it still exists; a directory whose children could not be
    // removed fails here and is reported.
    if (file.exists() && !file.delete()) {
      success = false;
      log.warn("unable to clean up {}", file.getPath());
    }
    return success;
  }

  public static void moveWithOverwrite(File source, File targetDirectory) {
    move(source, targetDirectory, true);
  }

  public static void move(File source, File targetDirectory, boolean overwrite) {
    Preconditions.checkNotNull(source);
    Preconditions.checkNotNull(targetDirectory);
    Preconditions.checkArgument(source.exists());

    // A plain file at the target path blocks the move: it is deleted when overwrite is true,
    // otherwise the call throws.
    if (targetDirectory.exists() && targetDirectory.isFile()) {
      if (overwrite) {
        if (!targetDirectory.delete()) {
          throw new RuntimeException(
              "Failed to remove the previous file " + targetDirectory.getPath());
        }
      }
      else {
        throw new RuntimeException("Overwrite not allowed and there is matching file in the target directory");
      }
    }

    if (source.isDirectory()) {
      if (!targetDirectory.exists()) {
        if (!targetDirectory.mkdirs()) {
          throw new RuntimeException("Failed to create directory " + targetDirectory.getPath());
        }
      }
      // Only the contents move and the source directory itself is not deleted here, which is why
      // the loop deletes each subdirectory after moving its contents.
      File[] subFiles = source.listFiles();
      if (subFiles != null) {
        for (File subFile : subFiles) {
          // Subdirectories always recurse in overwrite mode whatever flag the caller passed;
          // renameTo reports failure by returning false, so that result is turned into an
          // exception below.
          if (subFile.isDirectory()) {
            moveWithOverwrite(subFile, new File(targetDirectory, subFile.getName()));
            // after directory move, delete it
            if (!subFile.delete()) {
              throw new RuntimeException("Failed to clean up directory " + subFile.getPath());
            }
          }
          else if (!subFile.renameTo(new File(targetDirectory, subFile.getName()))) {
            throw new RuntimeException(
                "Failed to move file from " + subFile.getPath() + " to " + targetDirectory
                    .getPath() + File.separator + subFile.getName());
          }
        }
      }
    }
  }

  public static ImmutableList<File> listFiles(File root) {
    ImmutableList.Builder<File> files = ImmutableList.builder();
    // listFiles returns null for a non-directory or on an I/O error, which yields an empty list;
    // directories themselves never appear, only the files found depth first.
    File[] children = root.listFiles();
    if (children != null) {
      for (File file : children) {
        if (file.isDirectory()) {
          files.addAll(listFiles(file));
        } else {
          files.add(file);
        }
      }
    }
    return files.build();
  }
}
