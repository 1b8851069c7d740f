/*
 * Writes one named entry into a zip stream, and reads back the bytes of the current entry.
 */
package com.nornetec.arielle.util;

import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtil {
  private ZipUtil() {
  }

  public static void writeEntry(ZipOutputStream zos, String name, ByteSource content) throws IOException {
    zos.putNextEntry(new ZipEntry(name));
    content.copyTo(zos);
    zos.closeEntry();
  }

  /**
   * The bytes of the entry the stream is positioned at.
   */
  public static byte[] getSingleEntry(ZipEntry entry, ZipInputStream zis) throws IOException {
    // ZipInputStream reports end of data at the end of the current entry, so only that entry's
    // bytes are read.
    return ByteStreams.toByteArray(zis);
  }
}
