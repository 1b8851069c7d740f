/*
 * Serves single entries of a result zip held as a ByteSource. The archive is reopened and scanned
 * from the start on every request, and no entry contents are kept between calls. Each getter maps
 * to an entry kind with one or more accepted file names, and the scan returns the bytes of the
 * first entry whose name matches. Only the result XML is required; other kinds fall back to an
 * empty array when absent.
 */
package com.nornetec.arielle.resultpackage.impl;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.resultpackage.ResultPackageAsRawFiles;
import com.nornetec.arielle.util.ZipUtil;
import com.google.common.io.ByteSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultPackageAsRawFilesFromZip implements ResultPackageAsRawFiles {

	/**
	 * Entry names are compared against the full entry path, so a file with one of these names
	 * inside a folder of the zip does not match.
	 */
	static final String MONITORING_CSV_ENTRY = "Monitoring.csv";
	static final String MONITORING_JSON_ENTRY = "RawMonitoringData.json";
	static final String LEGACY_MONITORING_DATA_CSV_ENTRY = "MonitoringData.csv";
	static final String ARIELLE_XML = "Arielle.xml";
	static final String LEGACY_DESKTOP_SYSTEM_INFO_XML = "SI.xml";

	static final String MOBILE_V1_SI_JSON = "SI.json";
	static final String MOBILE_V2_SI_JSON = "Systeminfo.json";
	private static final String HASH_TXT = "hash.txt";
	private static final String LEGACY_RESULT_XML = "Result.xml";
	private static final String LEGACY_RESULT_XML_LOWER_CASE = "result.xml";

	private static final Logger log = LoggerFactory.getLogger(ResultPackageAsRawFilesFromZip.class);

	private final Product product;
	private final ByteSource zipFileBytes;
	private final String sourceId;

	public ResultPackageAsRawFilesFromZip(ByteSource zipFileBytes, Product product, String sourceId) {
		this.product = product;
		this.zipFileBytes = zipFileBytes;
		this.sourceId = sourceId;
	}

	@Override
	public InputStream getOriginalStream() {
		try {
			// Opens a new stream on every call, and the caller must close it. If opening fails,
			// the error is logged and an empty stream is returned instead of throwing.
			return zipFileBytes.openBufferedStream();
		} catch (IOException e) {
			log.error("failed to open stream", e);
			return new ByteArrayInputStream(new byte[]{});
		}
	}

	private enum EntryType {
		LEGACY_SYSTEM_INFO_XML,
		MOBILE_SYSTEM_INFO_JSON,
		MONITORING_DATA,
		RAW_MONITORING_DATA,
		BENCHMARK_RUN,
		HASH
	}

	/**
	 * Walks entries in archive order and returns the first one accepted for type, so a zip holding
	 * both SI.json and Systeminfo.json yields whichever comes first. Any exception while opening
	 * or reading is wrapped together with the source id. When no entry matches, failIfMissing
	 * decides between throwing and returning an empty array after a trace log.
	 */
	private byte[] getZipEntry(EntryType type, boolean failIfMissing) {
		try (InputStream inputStream = zipFileBytes.openBufferedStream();
				ZipInputStream zis = new ZipInputStream(inputStream)) {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				String entryName = ze.getName();
				switch (type) {
				case MOBILE_SYSTEM_INFO_JSON:
					if (entryName.equals(MOBILE_V1_SI_JSON) || entryName.equals(MOBILE_V2_SI_JSON)) {
						return ZipUtil.getSingleEntry(ze, zis);
					}
					break;
				case LEGACY_SYSTEM_INFO_XML:
					if (entryName.equals(LEGACY_DESKTOP_SYSTEM_INFO_XML)) {
						return ZipUtil.getSingleEntry(ze, zis);
					}
					break;
				case MONITORING_DATA:
					switch (entryName) {
					case LEGACY_MONITORING_DATA_CSV_ENTRY:
					case MONITORING_CSV_ENTRY:
						return ZipUtil.getSingleEntry(ze, zis);
					}
					break;
				case RAW_MONITORING_DATA:
					switch (entryName) {
					case MONITORING_JSON_ENTRY:
						return ZipUtil.getSingleEntry(ze, zis);
					}
					break;
				case BENCHMARK_RUN:
					// we check all the three names
					switch (entryName) {
					case ARIELLE_XML:
					case LEGACY_RESULT_XML_LOWER_CASE:
					case LEGACY_RESULT_XML:
						return ZipUtil.getSingleEntry(ze, zis);
					}
					break;
				case HASH:
					// Hash entries match case-insensitively, so "HASH.TXT" is accepted, while
					// every other kind needs an exact name. Locale.ROOT keeps the lowercasing
					// independent of the default locale, such as the Turkish dotless i.
					String entryNameLowerCase = entryName.toLowerCase(Locale.ROOT);

					boolean entryMatch = entryNameLowerCase.equals(HASH_TXT);

					if (entryMatch) {
						return ZipUtil.getSingleEntry(ze, zis);
					}
					break;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Opening result zip " + getSourceId(), e);
		}
		String failMessage = "Failed to read item " + type + " from zip " + getSourceId();
		// This throw sits outside the try, so it is not wrapped a second time in the opening
		// error.
		if (failIfMissing) {
			throw new RuntimeException(failMessage);
		}
		log.trace(failMessage);
		return new byte[] {};
	}

	@Override
	public byte[] getSystemInfoXmlBytes() {
		return getZipEntry(EntryType.LEGACY_SYSTEM_INFO_XML, false);
	}

	@Override
	public byte[] getMobileSystemInfoBytes() {
		return getZipEntry(EntryType.MOBILE_SYSTEM_INFO_JSON, false);
	}

	@Override
	public byte[] getMonitoringData() {
		return getZipEntry(EntryType.MONITORING_DATA, false);
	}

	@Override
	public byte[] getRawMonitoringData() {
		return getZipEntry(EntryType.RAW_MONITORING_DATA, false);
	}

	@Override
	public byte[] getArielleXmlBytes() {
		// The only required entry: a zip without any of its three accepted names throws.
		return getZipEntry(EntryType.BENCHMARK_RUN, true);
	}

	@Override
	public byte[] getHashBytes() {
		return getZipEntry(EntryType.HASH, false);
	}

	@Override
	public Product getProduct() {
		return product;
	}

	@Override
	public String getSourceId() {
		return sourceId;
	}

	@Override
	public String toString() {
		return "Result file " + getSourceId();
	}

	@Override
	public void evictCaches() {

	}

}
