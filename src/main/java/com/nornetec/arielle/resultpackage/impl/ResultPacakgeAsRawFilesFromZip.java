/*
 * Reads result-package files straight out of zipped bytes. The benchmark-run XML and the desktop
 * system-info XML are found by scanning zip entry names. The remaining ResultPackageAsRawFiles
 * members are handed to a fresh ResultPackageAsRawFilesFromZip built from the same bytes, product
 * and source id. Nothing is cached: each read reopens the ByteSource and walks the entries from
 * the start, so the calls can be made in any order.
 */
package com.nornetec.arielle.resultpackage.impl;

import com.google.common.io.ByteSource;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.resultpackage.ResultPackageAsRawFiles;
import com.nornetec.arielle.util.ZipUtil;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultPacakgeAsRawFilesFromZip implements ResultPackageAsRawFiles {


    private static final Logger log = LoggerFactory.getLogger(ResultPacakgeAsRawFilesFromZip.class);

    /**
     * These are exact, case-sensitive entry names; an entry stored inside a folder carries a path
     * prefix in its name and therefore does not match.
     */
    private static final String ARIELLE_XML = "Arielle.xml";
    private static final String SI_XML = "SI.xml";
    private static final String LEGACY_RESULT_XML = "Result.xml";
    private static final String LEGACY_RESULT_XML_LOWER_CASE = "result.xml";

    private final ByteSource zipFileBytes;

    private final Product product;
    private final String sourceId;

    public ResultPacakgeAsRawFilesFromZip(ByteSource zipFileBytes,  Product product, String sourceId) {
        this.product = product;
        this.zipFileBytes = zipFileBytes;
        this.sourceId = sourceId;
    }


    private enum EntryType {
        DESKTOP_SYSTEM_INFO,
        BENCHMARK_RUN };

    /**
     * Returns the bytes of the first entry, in zip order, whose name fits entryType. For
     * BENCHMARK_RUN that is whichever of Arielle.xml, result.xml or Result.xml comes first in the
     * archive, not a preferred one. Any failure while opening or reading is rethrown as a
     * RuntimeException naming the source id. When no entry fits, throwIfNotfound decides between
     * throwing and logging a warning plus returning an empty array.
     */
    private byte[] getZipEntry(EntryType entryType, boolean throwIfNotfound) {
        try (InputStream zipFileInputStream = zipFileBytes.openStream();
             ZipInputStream zipStream = new ZipInputStream(zipFileInputStream)) {
            ZipEntry entry = null;
            while ((entry = zipStream.getNextEntry()) != null) {
                String entryName = entry.getName();
                switch (entryType) {
                    case BENCHMARK_RUN:
                        if (entryName.equals(ARIELLE_XML)) {
                            return ZipUtil.getSingleEntry(entry, zipStream);
                        } else if (entryName.equals(LEGACY_RESULT_XML_LOWER_CASE)) {
                            return ZipUtil.getSingleEntry(entry, zipStream);
                        } else if (entryName.equals(LEGACY_RESULT_XML)) {
                            return ZipUtil.getSingleEntry(entry, zipStream);
                        }
                        break;
                    case DESKTOP_SYSTEM_INFO:
                        if (entryName.equals(SI_XML)) {
                            return ZipUtil.getSingleEntry(entry, zipStream);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Opening result zip " + getSourceId(), e);
        }
        String message = "Failed to read item " + entryType + " from zip " + getSourceId();
        if (throwIfNotfound) {
            throw new RuntimeException(message);
        } else {
            log.warn(message);
            return new byte[0];
        }
    }

    @Override
    public byte[] getSystemInfoXmlBytes() {
        // System info is optional, so a missing SI.xml yields an empty array rather than an error.
        return getZipEntry(EntryType.DESKTOP_SYSTEM_INFO, false);
    }

    @Override
    public byte[] getArielleXmlBytes() {
        // The run XML is required, and its absence throws.
        return getZipEntry(EntryType.BENCHMARK_RUN, true);
    }

    /**
     * The entries that this reader does not look for itself are read by the full reader.
     */
    private ResultPackageAsRawFiles fullReader() {
        // A new delegate is created on every call, so these members share no state with each
        // other.
        return new ResultPackageAsRawFilesFromZip(zipFileBytes, product, sourceId);
    }

    @Override
    public InputStream getOriginalStream() {
        return fullReader().getOriginalStream();
    }

    @Override
    public byte[] getMobileSystemInfoBytes() {
        return fullReader().getMobileSystemInfoBytes();
    }

    @Override
    public byte[] getMonitoringData() {
        return fullReader().getMonitoringData();
    }

    @Override
    public byte[] getRawMonitoringData() {
        return fullReader().getRawMonitoringData();
    }

    @Override
    public byte[] getHashBytes() {
        return fullReader().getHashBytes();
    }

    @Override
    public Product getProduct() {
        return product;
    }

    /**
     * There is nothing to clear, since no entry bytes are kept between reads.
     */
    @Override
    public void evictCaches() {
                           }

    @Override
    public String getSourceId() {
        return sourceId;
    }

    @Override
    public String toString() {
        return "Result file " + getSourceId();
    }
}
