/*
 * Packs one benchmark run into a zip result package, and works out the default folder and file
 * name for such packages. Callers fill the writer through its setters and then call writeTo.
 * writeTo checks that the target can be written, then writes Arielle.xml, Result.xml, SI.xml, an
 * optional hash.txt, Monitoring.csv and RawMonitoringData.json, in that order. A failure inside a
 * single entry is logged and the later entries are still written. An IOException from opening the
 * target or either monitoring file ends the package and makes writeTo return null. The static
 * helpers build a timestamped zip path under a per-product folder in the user's home directory.
 */
package com.nornetec.arielle.resultpackage.impl;

import com.nornetec.arielle.export.impl.ExportServiceImpl;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;
import com.nornetec.arielle.util.XmlUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class ResultPackageWriter {

  private static final String RESULT_FILE_SUFFIX = ".zip";
  private static final Logger logger = LoggerFactory.getLogger(ResultPackageWriter.class);

  private static final JavaxDomResultXmlSerializerImpl reader =
      new JavaxDomResultXmlSerializerImpl();
  /**
   * Hyphens replace colons between the time fields because FAT file systems reject colons in file
   * names. The fixed-width fields still sort in time order as plain text.
   */
  private static final String ISO_TIMESTAMP_FORMAT_FAT_FRIENDLY = "yyyy-MM-dd'T'HH-mm-ss-SSS";

  /**
   * Both monitoring files must be set and readable before writeTo. Opening them is not guarded per
   * entry, so a missing file makes the whole package fail.
   */
  private File monitoringCsv;
  private File rawMonitoringData;
  private BenchmarkRunState runState;
  private Document systemInfoDocument;
  /**
   * When non-null, this is written as SI.xml unchanged, in preference to systemInfoDocument.
   */
  private byte[] systemInfoBytes;
  /**
   * Optional; hash.txt is only added to the package when this is non-null.
   */
  private byte[] resultPackageHashBytes;

  public BenchmarkRunState getRunState() {
    return runState;
  }

  public void setRunState(BenchmarkRunState runState) {
    this.runState = runState;
  }

  public File getMonitoringCsv() {
    return monitoringCsv;
  }

  public void setMonitoringCsv(File monitoringCsv) {
    this.monitoringCsv = monitoringCsv;
  }

  public File getRawMonitoringData() {
    return rawMonitoringData;
  }

  public void setRawMonitoringData(File rawMonitoringData) {
    this.rawMonitoringData = rawMonitoringData;
  }

  public Document getSystemInfoDocument() {
    return this.systemInfoDocument;
  }

  public void setSystemInfoDocument(Document systemInfoDocument) {
    this.systemInfoDocument = systemInfoDocument;
  }

  public void setSystemInfoBytes(byte[] systemInfoBytes) {
    this.systemInfoBytes = systemInfoBytes;
  }

  public void setResultPackageHashBytes(byte[] resultPackageHashBytes) {
    this.resultPackageHashBytes = resultPackageHashBytes;
  }

  /**
   * Returns the same file on success. Returns null when the access check fails or an IOException
   * reaches the outer catch. Entries that failed individually are only logged, so the file is
   * still returned without them.
   */
  public File writeTo(File file) {
    logger.trace("storing result to {} with monitoring csv from {} and monitoring json from {}",
        file, monitoringCsv, rawMonitoringData);

    // checkAccess may create missing parent directories, so it has to run before the output stream
    // creates the file.
    if (!checkAccess(file)) {
      return null;
    }
    try (
        FileOutputStream fos = new FileOutputStream(file);
        ZipOutputStream zos = new ZipOutputStream(fos)
    ) {

      // Write the Arielle.xml file
      try {
        // Each entry has its own catch of Throwable, so a serialization error here still lets
        // Result.xml and the later entries be written.
        writeEntry(zos, "Arielle.xml", reader.serializeDocument(runState));
      } catch (Throwable throwable) {
        logger.error("could not write Arielle.xml", throwable);
      }

      // Write the Result.xml file
      try {
        MobileResultPackageAsModels
            resultPackageAsModels = new MobileResultPackageAsModels(runState);
        // The model list holds just this run; it is exported with a null second argument.
        byte[] content =
            new ExportServiceImpl().exportAsXml(ImmutableList.of(resultPackageAsModels), null);
        writeEntry(zos, "Result.xml", new ByteArrayInputStream(content));
      } catch (Throwable throwable) {
        logger.error("could not write Result.xml", throwable);
      }

      // Write the SI.xml file
      try {
        if (systemInfoBytes != null) {
          writeEntry(zos, "SI.xml", systemInfoBytes);
        } else {
          writeEntry(zos, "SI.xml", systemInfoDocument);
        }
      } catch (Throwable throwable) {
        logger.error("could not write SI.xml", throwable);
      }

      // Write the hash.txt file
      if (resultPackageHashBytes != null) {
        try {
          ByteSource input = ByteSource.wrap(resultPackageHashBytes);
          writeEntry(zos, "hash.txt", input.openStream());
        } catch (Throwable throwable) {
          logger.error("could not write hash.txt", throwable);
        }
      }

      // Write the Monitoring.csv file; failing to open it fails the whole package
      try (FileInputStream fis = new FileInputStream(monitoringCsv)) {
        try {
          writeEntry(zos, "Monitoring.csv", fis);
        } catch (Throwable throwable) {
          logger.error("could not write Monitoring.csv", throwable);
        }
      }

      // Write the RawMonitoringData.json file; failing to open it fails the whole package
      try (FileInputStream fis = new FileInputStream(rawMonitoringData)) {
        try {
          writeEntry(zos, "RawMonitoringData.json", fis);
        } catch (Throwable throwable) {
          logger.error("could not write RawMonitoringData.json", throwable);
        }
      }

      // finish writes the zip central directory after the last entry; readers cannot list an
      // archive without it.
      zos.finish();
      zos.flush();
      fos.flush();
      zos.close();
      fos.close();

    } catch (IOException e) {
      logger.error("failed to write result file", e);
      return null;
    }

    logger.trace("stored result to {}, total size {} bytes", file, file.length());

    return file;
  }


  /**
   * Returns false, after logging a warning, when the target cannot be written. An existing file
   * must itself be writable. For a new file the parent directory is created if absent and must
   * then be writable.
   */
  private static boolean checkAccess(File file) {
    if (!file.exists()) {
      File parent = file.getParentFile();
      if (!parent.exists() && !parent.mkdirs()) {
        logger.warn("unable to create result.zip, could not create parent path: {}",
            parent.getAbsolutePath());
        return false;
      } else if (!parent.canWrite()) {
        logger.warn("unable to create result.zip, can not write to given path "
            + "(parent directory write access denied): {}", file.getAbsolutePath());
        return false;
      }
    } else if (!file.canWrite()) {
      logger.warn("unable to create result.zip, can not write to given path: {}",
          file.getAbsolutePath());
      return false;
    }
    return true;
  }

  /**
   * Copies the whole stream into a new entry and then closes the stream, so the caller hands its
   * stream over to this method.
   */
  private static void writeEntry(ZipOutputStream zipOutputStream, String entry,
      InputStream inputStream) throws IOException {

    zipOutputStream.putNextEntry(new ZipEntry(entry));
    ByteStreams.copy(inputStream, zipOutputStream);
    zipOutputStream.flush();
    zipOutputStream.closeEntry();
    inputStream.close();
  }

  /**
   * Converts the DOM to bytes through XmlUtil, so the whole serialized document is held in memory
   * before it is written.
   */
  private static void writeEntry(ZipOutputStream zipOutputStream, String entry,
      Document document) throws IOException {
    zipOutputStream.putNextEntry(new ZipEntry(entry));
    zipOutputStream.write(XmlUtil.documentToByteArray(document));
    zipOutputStream.flush();
    zipOutputStream.closeEntry();
  }

  private static void writeEntry(ZipOutputStream zipOutputStream, String entry,
      byte[] byteArray) throws IOException {
    zipOutputStream.putNextEntry(new ZipEntry(entry));
    zipOutputStream.write(byteArray);
    zipOutputStream.flush();
    zipOutputStream.closeEntry();
  }

  /**
   * Uses the current time; the overload below sets the naming rule.
   */
  public static File getDefaultAutomationResultFile(Product product) {
    return getDefaultAutomationResultFile(product, DateTime.now());
  }

  /**
   * Builds <store>/<shortName>-result-<timestamp>.zip, where the store is the canonical
   * per-product folder. Two calls within the same millisecond produce the same name.
   */
  public static File getDefaultAutomationResultFile(Product product, DateTime dateTime) {
    return new File(getAutomationResultFileStoreCanonical(product),
        product.getShortName() + "-result-" + getFatFriendlyTimestamp(dateTime)
            + RESULT_FILE_SUFFIX);
  }

  /**
   * Resolves user.home/<product name>, canonicalizes it and adds a trailing separator. The
   * directory itself is not created here.
   */
  public static File getAutomationResultFileStoreCanonical(Product product) {
    File parent =
        new File(System.getProperty("user.home"), product.getName());
    return ensureTrailingSeparator(canonicalize(parent));
  }

  private static String getFatFriendlyTimestamp(DateTime dateTime) {
    return dateTime.toString(ISO_TIMESTAMP_FORMAT_FAT_FRIENDLY);
  }

  /**
   * Appends File.separator only when the last character of the path is not already one.
   */
  private static File ensureTrailingSeparator(File path) {
    String pathWithoutTrailingSeparator = path.toString();
    if (pathWithoutTrailingSeparator.charAt(pathWithoutTrailingSeparator.length() - 1)
        != File.separatorChar) {
      pathWithoutTrailingSeparator += File.separator;
    }
    return new File(pathWithoutTrailingSeparator);
  }

  /**
   * Logs the IOException and rethrows it as an unchecked RuntimeException, so the public path
   * helpers declare no checked exception.
   */
  public static File canonicalize(File path) {
    try {
      return path.getCanonicalFile();
    } catch (IOException e) {
      String message = "Failed to canonicalize file path " + path;
      logger.error(message);
      throw new RuntimeException(message, e);
    }
  }

}
