/*
 * Reads and writes a packed archive: a four-character magic, a version, a varint entry count, then
 * for each entry its name, size and, in compressed archives, its compressed size, followed by all
 * entries' data back to back. The header is written through EncryptingOutputStream and read
 * through DecryptingInputStream, and entry data passes through EncryptingInputStream before any
 * compression. Reading parses only the header into DatFileInfo records that hold absolute offsets;
 * each record later reopens the archive and streams its own slice. Building goes through an
 * immutable Builder that collects SourceFileInfo records, writes the header, appends the data and,
 * when compressing, rewrites the header once compressed sizes are known.
 */
package com.nornetec.fileformats;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.google.common.io.CountingInputStream;
import com.google.common.io.CountingOutputStream;
import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatFileUtils {

  /**
   * Version for archives whose entry records carry no compressed size;
   * DAT_COMPRESSED_ARCHIVE_VERSION marks records that add a compressed-size int.
   */
  final static int DAT_ARCHIVE_VERSION = 42;
  /**
   * Magic at offset 0: each char is written as one byte (its low byte) and compared one by one on
   * read.
   */
  final static char[] DAT_ARCHIVE_HEADER = new char[] { 'C', 'R', 'A', 'E' };
  final static Logger log = LoggerFactory.getLogger(DatFile.class);
  private final static int DAT_ARCHIVE_XOR_MASK = 0xDA;
  final static int DAT_COMPRESSED_ARCHIVE_VERSION = 43;

  /**
   * Decodes an unsigned varint with seven payload bits per byte, least significant group first,
   * the high bit set on every byte but the last. Example: bytes 0xAC 0x02 give 0x2C (44), then 2
   * shifted left by 7 (256), so 300.
   */
  static long readPackedUnsigned32(InputStream inputStream) throws IOException {
    long ret = 0;
    int shift = 0;

    do {
      long input = inputStream.read();
      ret |= (input & 0x7F) << shift;
      if (input <= 0x7F) {
        break;
      }
      shift += 7;
    }
    while(true);

    return ret;
  }

  /**
   * Inverse of readPackedUnsigned32: emits the low seven bits, sets the high bit while more
   * remain, then shifts right by seven. 300 becomes 0xAC (44 | 0x80) then 0x02; zero becomes a
   * single 0x00 byte.
   */
  static void writePackedUnsigned32(OutputStream stream, long number) throws IOException {
    do {
      int nibble = (int) (number & 0x7f);
      stream.write(nibble | (number > 0x7f ? 0x80 : 0x00));
      if (number <= 0x7f) {
        break;
      }
      number >>= 7;
    } while (true);
  }

  /**
   * Undoes encrypt(int) by swapping the nibbles back and then applying the XOR. Example: 0xB9
   * swaps to 0x9B, and 0x9B ^ 0xDA is 0x41.
   */
  static int decrypt(int input) {
    return (rotate(input) ^ DAT_ARCHIVE_XOR_MASK) & 0xFF;
  }

  /**
   * Transforms count bytes in place from start; the caller must keep start + count within the
   * array.
   */
  public static void encrypt(byte[] array, int start, int count) {
    for (int i = start; i < (start + count); ++i) {
      array[i] = (byte) encrypt(byteToUnsignedInt(array[i]));
    }
  }

  public static void decrypt(byte[] array, int start, int count) {
    for (int i = start; i < (start + count); ++i) {
      array[i] = (byte) decrypt(byteToUnsignedInt(array[i]));
    }
  }

  /**
   * The shifted zero contributes nothing and & binds tighter than |, so the result is b & 0xff,
   * mapping byte -1 to 255.
   */
  private static int byteToUnsignedInt(byte b) {
    return 0x00 << 24 | b & 0xff;
  }

  /**
   * XORs first and swaps nibbles second; since the swap is its own inverse for values 0 to 255,
   * decrypt(int) reverses this. Example: 0x41 ^ 0xDA is 0x9B, which swaps to 0xB9.
   */
  static int encrypt(int input) {
    return rotate(input ^ DAT_ARCHIVE_XOR_MASK) & 0xFF;
  }

  /**
   * Swaps the two nibbles of an 8-bit value, 0x9B to 0xB9; the final mask drops the bits shifted
   * above bit 7.
   */
  private static int rotate(int input) {
    return ((input << 4) | (input >> 4)) & 0xFF;
  }

  /**
   * The argument becomes the Builder's target path, the file build writes; source files are added
   * with withFiles or withFile.
   */
  public static Builder builder(Path sourceDirectory) {
    return new Builder(sourceDirectory);
  }

  /**
   * Tries to read a DatFile. If read fails, returns second argument instead.
   *
   * @param fileName     Name of the DataFile
   * @param defaultFile  Value to return if read fails
   * @return DatFile
   */
  public static DatFile readDatFileOr(String fileName, DatFile defaultFile) {
    // Any RuntimeException is swallowed, covering an invalid path string, I/O failures that
    // readDatFile wraps and header mismatches.
    try {
      return readDatFile(Paths.get(fileName));
    }
    catch (RuntimeException ignored) {
    }
    return defaultFile;
  }


  public static DatFile readDatFile(String fileName) {
    return readDatFile(Paths.get(fileName));
  }

  /**
   * Only the header is read here; entry data stays in the file and is opened later, entry by
   * entry.
   */
  public static DatFile readDatFile(Path datFile) {
    Preconditions.checkNotNull(datFile);
    DatFile df = new DatFile(datFile);
    try (InputStream inputStream = Files.newInputStream(df.getDatPath())) {
      readDatFile(df, inputStream, datFile);
      return df;
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static DatFile readDatFile(DatFile df, InputStream inputStream, Path datFile) {
    // The counting stream sits above the buffer, so its count is the header bytes actually
    // consumed, not bytes buffered ahead; that count becomes the data offset.
    try (
        final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        final DecryptingInputStream decryptingInputStream = new DecryptingInputStream(bufferedInputStream);
        final CountingInputStream countingInputStream = new CountingInputStream(decryptingInputStream);
        final LittleEndianDataInputStream stream = new LittleEndianDataInputStream(countingInputStream)
    ) {
      for (char h : DAT_ARCHIVE_HEADER) {
        // read returns an int; end of stream (-1) casts to a char that matches no magic character,
        // so a short input fails here.
        char c = (char) stream.read();
        if (h != c) {
          throw new RuntimeException("Invalid header expecting " + h + " received " + c);
        }
      }

      df.setVersion(stream.readInt());
      if (df.getVersion() != DAT_ARCHIVE_VERSION && !df.isCompressed()) {
        throw new RuntimeException(String.format("Incorrect archive file version (%d, expected %d or %d)",
            df.getVersion(), DAT_ARCHIVE_VERSION, DAT_COMPRESSED_ARCHIVE_VERSION));
      }

      long numberOfEntries = readPackedUnsigned32(stream);
      final ArrayList<DatFileInfo> fileInfos = new ArrayList<>();

      long dataPosition = 0;

      for (long i = 0; i < numberOfEntries; ++i) {
        long fileNameLength = readPackedUnsigned32(stream);
        // Lengths above Integer.MAX_VALUE are rejected so the name fits in a byte array.
        if (fileNameLength < 0 || fileNameLength > Integer.MAX_VALUE) {
          throw new RuntimeException("Invalid file name length " + fileNameLength);
        }
        // limit caps the read at the declared length; a shorter result means the input ended
        // inside the header.
        byte[] fileNameBytes = ByteStreams.toByteArray(ByteStreams.limit(stream, fileNameLength));
        if (fileNameBytes.length != fileNameLength) {
          throw new EOFException("Unexpected end of archive header");
        }

        String fileName = new String(fileNameBytes, 0, fileNameBytes.length, Charsets.UTF_8);
        // Sizes are little-endian ints widened to long.
        long size = stream.readInt();
        long compressedSize = 0;
        if (df.isCompressed()) {
          compressedSize = stream.readInt();
        }
        final DatFileInfo fileInfo = new DatFileInfo();
        // Positions start out relative to the end of the header: each entry begins where the
        // previous entry's stored bytes end, counting compressedSize in compressed archives and
        // size otherwise.
        fileInfo.position = dataPosition;
        fileInfo.datFile = datFile;
        fileInfo.size = size;
        fileInfo.relativePath = Paths.get(fileName);
        fileInfo.compressedSize = compressedSize;
        dataPosition += df.isCompressed() ? fileInfo.compressedSize : fileInfo.size;
        fileInfos.add(fileInfo);
      }

      // Only now is the header length known. Example: a 30-byte header with stored sizes 10 and 20
      // gives positions 30 and 40.
      long headerSize = countingInputStream.getCount();

      df.setHeaderEndIndex(headerSize);
      for (DatFileInfo info : fileInfos) {
        info.position += headerSize;
      }
      df.addFiles(fileInfos);

    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }

    return df;
  }

  public static DatFile readDatFile(byte[] bytes) {
    // Entries parsed from the array record the relative path memory as their datFile, the file
    // DatFileInfo.getInputStream opens.
    Path datFile = Paths.get("memory");
    DatFile df = new DatFile(datFile);
    try (InputStream inputStream = new ByteArrayInputStream(bytes)) {
      readDatFile(df, inputStream, datFile);
      return df;
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns null instead of throwing when parsing raises any RuntimeException.
   */
  public static DatFile readDatFileOrNull(byte[] bytes) {
    try {
      return readDatFile(bytes);
    }
    catch (RuntimeException ignored) {
    }
    return null;
  }

  private static class SourceFileInfo extends FileInfo {

    public Path sourceFile;

    /**
     * Opens the source file unbuffered for the caller to close; a failure message shows both the
     * stored path and its absolute form.
     */
    public FileInputStream getInputStream() {
      try {
        return new FileInputStream(sourceFile.toFile());
      }
      catch (IOException e) {
        String msg = String.format(Locale.ROOT, "%s -> %s", sourceFile.toString(), sourceFile.toFile().getAbsolutePath());
        throw new RuntimeException(msg, e);
      }
    }
  }

  private static class DatFileInfo extends FileInfo {

    /**
     * Byte offset of the entry's stored data from the start of the archive, header included.
     */
    public long position;

    /**
     * Each call opens a fresh stream on the archive, skips to position and limits reading to the
     * stored length. Compressed entries are inflated first and then passed to
     * DecryptingInputStream, mirroring the builder, which transforms data before deflating it. The
     * caller owns the returned stream and must close it.
     */
    public InputStream getInputStream() {
      try {
        FileInputStream fileInputStream = new FileInputStream(datFile.toFile());
        long skipped = fileInputStream.skip(position);
        // If skip reports fewer bytes than position, this throws rather than read from the wrong
        // offset.
        if (skipped != position) {
          throw new RuntimeException("skipped wrong amount!");
        }
        InputStream limit = ByteStreams.limit(fileInputStream, compressedSize > 0 ? compressedSize : size);
        InputStream buffered = new BufferedInputStream(limit);
        InputStream decompress = compressedSize > 0 ? new InflaterInputStream(buffered) : buffered;
        return new DecryptingInputStream(decompress);
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * size is the original length; compressedSize is the stored length when compressed and 0
   * otherwise, which is how getInputStream decides whether to inflate.
   */
  abstract static class FileInfo {

    public long size;
    public Path datFile;
    public Path relativePath;
    public long compressedSize;

    public abstract InputStream getInputStream();

  }

  /**
   * Each with method returns a new Builder over a copied list and leaves the receiver unchanged,
   * but the SourceFileInfo objects are shared and build writes their compressedSize.
   */
  public static class Builder {

    /**
     * Listener used by build(); it ignores every progress call.
     */
    private final static ProgressListener NOP_LISTENER = new DatFileUtils.Builder.ProgressListener() {
      @Override public void onFileWritten(Path file, int fileIndex, int totalFiles) {
      }
    };
    ImmutableList<SourceFileInfo> fileInfos;
    Path targetPath;
    private boolean compressionEnabled;

    private Builder(Path targetPath) {
      this(ImmutableList.<SourceFileInfo>of(), targetPath, false);
    }

    private Builder(ImmutableList<SourceFileInfo> fileInfos, Path targetPath, boolean compressionEnabled) {
      this.compressionEnabled = compressionEnabled;
      this.fileInfos = ImmutableList.copyOf(fileInfos);
      this.targetPath = targetPath;
    }

    public Builder withTargetPath(Path targetPath) {
      return new Builder(fileInfos, targetPath, compressionEnabled);
    }

    public Builder withCompression() {
      return new Builder(fileInfos, targetPath, true);
    }

    public void build() {
      build(NOP_LISTENER);
    }

    /**
     * Order matters: writeHeader with no options creates or truncates the target, and only then
     * can data be opened with WRITE and APPEND, which do not create the file. When compressing,
     * the first header holds earlier compressed sizes (0 on a first build), but the int fields
     * keep their width, so the rewrite should have the same length and leave the data offsets
     * valid.
     */
    public void build(ProgressListener progressListener) {
      long headerSize = writeHeader();
      try (
          final OutputStream outputStream = Files.newOutputStream(
              targetPath,
              StandardOpenOption.WRITE,
              StandardOpenOption.APPEND);
          final CountingOutputStream countingOutputStream = new CountingOutputStream(outputStream);
          final BufferedOutputStream stream = new BufferedOutputStream(countingOutputStream);
      ) {
        int i = 0;
        for (SourceFileInfo info : fileInfos) {
          // Each source file is read fully into memory, already passed through
          // EncryptingInputStream.
          byte[] bytes = readFileInfo(info);
          long startSize = countingOutputStream.getCount();
          if (compressionEnabled) {
            byte[] buffer = new byte[8192];
            // nowrap false produces zlib-wrapped output, the format InflaterInputStream reads by
            // default.
            Deflater compressor = new Deflater(Deflater.DEFAULT_COMPRESSION, false);
            compressor.setInput(bytes);
            compressor.finish();
            while (!compressor.finished()) {
              int count = compressor.deflate(buffer);
              stream.write(buffer, 0, count);
            }
            // Flushing pushes all compressed bytes into the counting stream, so the difference
            // from startSize is this entry's stored length.
            stream.flush();
            compressor.end();
            info.compressedSize = countingOutputStream.getCount() - startSize;
          }
          else {
            stream.write(bytes);
            info.compressedSize = 0;
          }
          // fileIndex is zero-based; totalFiles is the number of entries.
          progressListener.onFileWritten(info.relativePath, i, fileInfos.size());
          ++i;
        }
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
      // the header is rewritten once the compressed sizes are known
      if (compressionEnabled) {
        // WRITE without TRUNCATE_EXISTING overwrites the header in place at the start of the file
        // and keeps the appended data.
        long newHeaderSize = writeHeader(StandardOpenOption.WRITE);
        if (headerSize != newHeaderSize) {
          throw new RuntimeException("header sizes do not match");
        }
      }
    }

    /**
     * With no options Files.newOutputStream creates or truncates the target; returns the number of
     * header bytes written.
     */
    private long writeHeader(OpenOption... options) {
      // The counter sits below the buffer and EncryptingOutputStream, so it measures the bytes
      // that reach the file.
      try (final OutputStream outputStream = Files.newOutputStream(targetPath, options);
           final CountingOutputStream countingOutputStream = new CountingOutputStream(outputStream);
           final BufferedOutputStream stream = new BufferedOutputStream(countingOutputStream);
           final EncryptingOutputStream encryptingOutputStream = new EncryptingOutputStream(stream);
        final LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(encryptingOutputStream)
            ) {
        for (char h : DAT_ARCHIVE_HEADER) {
          out.write(h);
        }

        out.writeInt(compressionEnabled ? DAT_COMPRESSED_ARCHIVE_VERSION : DAT_ARCHIVE_VERSION);
        writePackedUnsigned32(out, fileInfos.size());

        for (FileInfo fileInfo : fileInfos) {
          byte[] fileName = createEntryPath(fileInfo.relativePath);
          writePackedUnsigned32(out, fileName.length);
          out.write(fileName);
          out.writeInt((int) fileInfo.size);
          if (compressionEnabled) {
            out.writeInt((int) fileInfo.compressedSize);
          }
        }
        // Closing here flushes the buffer into the counter before getCount; the try-with-resources
        // close would run only after the return value is computed.
        out.close();
        return countingOutputStream.getCount();
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Joins the path's name elements with '/' whatever the platform separator, so a\b on Windows
     * is stored as a/b; a path with no elements throws.
     */
    private byte[] createEntryPath(Path path) {
      final Iterator<Path> i = path.iterator();
      if (!i.hasNext()) {
        throw new RuntimeException("empty path");
      }
      StringBuilder result = new StringBuilder();
      result.append(i.next().toString());
      while (i.hasNext()) {
        result.append('/');
        result.append(i.next().toString());
      }
      return result.toString().getBytes(Charsets.UTF_8);
    }

    private byte[] readFileInfo(SourceFileInfo fileInfo) {
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      writeData(fileInfo, result);
      return result.toByteArray();
    }

    /**
     * Copies the source through EncryptingInputStream into target, then flushes; every stream
     * opened here is closed.
     */
    private void writeData(SourceFileInfo fileInfo, OutputStream target) {
      try (final InputStream inputStream = fileInfo.getInputStream();
           final BufferedInputStream bufferedInputStream= new BufferedInputStream(inputStream);
           final EncryptingInputStream encryptingInputStream = new EncryptingInputStream(bufferedInputStream)
      ) {
        ByteStreams.copy(encryptingInputStream, target);
        target.flush();
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Adds only the immediate entries of sourceDirectory, in the order the directory stream yields
     * them, each stored with a path relative to that directory.
     */
    public Builder withFiles(Path sourceDirectory) throws IOException {
      ImmutableList.Builder<SourceFileInfo> builder = ImmutableList.builder();
      builder.addAll(fileInfos);

      try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(sourceDirectory)) {
        for (Path sourceFile : directoryStream) {
          builder.add(createFileInfo(sourceDirectory, sourceFile));
        }
      }
      return new Builder(builder.build(), targetPath, compressionEnabled);
    }

    /**
     * sourceDirectory serves only to compute the stored relative path of sourceFile.
     */
    public Builder withFile(Path sourceDirectory, Path sourceFile) throws IOException {
      ImmutableList.Builder<SourceFileInfo> builder = ImmutableList.builder();
      builder.addAll(fileInfos);
      builder.add(createFileInfo(sourceDirectory, sourceFile));
      return new Builder(builder.build(), targetPath, compressionEnabled);
    }

    private SourceFileInfo createFileInfo(Path sourceDirectory, Path sourceFile) {
      SourceFileInfo result = new SourceFileInfo();
      result.sourceFile = sourceFile;
      result.relativePath = sourceDirectory.relativize(sourceFile);
      // File.length gives 0 for a missing file; this size is what the header records.
      result.size = sourceFile.toFile().length();
      return result;
    }

    /**
     * Called once per entry, after that entry's data is written.
     */
    public interface ProgressListener {

      void onFileWritten(Path file, int fileIndex, int totalFiles);
    }
  }

}
