/*
 * Presents separately supplied byte sources as the raw files of a result package. Each source is
 * read in full on every call, with no caching. Read failures become unchecked exceptions that do
 * not carry the I/O cause. Hash and raw monitoring data have no backing source and return null and
 * an empty array, while getOriginalStream always throws.
 */
package com.nornetec.arielle.resultpackage.impl;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.resultpackage.ResultPackageAsRawFiles;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;

public class ResultPackageAsRawFilesToZip implements ResultPackageAsRawFiles {

	private final Product    product;
	private final ByteSource arielleXmlBytes;
	private final ByteSource siXmlBytes;
	private final ByteSource mobileJsonBytes;
	private final ByteSource monitoringCsv;
	private final ByteSource monitoringJson;
	private final String     sourceId;

	/**
	 * The parameter order differs from the field order: system info XML, mobile JSON, result XML,
	 * product, monitoring CSV, monitoring JSON, then source id.
	 */
	public ResultPackageAsRawFilesToZip(
			ByteSource siXmlBytes,
			ByteSource mobileJsonBytes,
			ByteSource arielleXmlBytes,
			Product product,
			ByteSource monitoringCsv,
			ByteSource monitoringJson,
			String sourceId) {

		this.product = product;
		this.arielleXmlBytes = arielleXmlBytes;
		this.siXmlBytes = siXmlBytes;
		this.mobileJsonBytes = mobileJsonBytes;
		this.monitoringCsv = monitoringCsv;
		this.monitoringJson = monitoringJson;
		this.sourceId = sourceId;
	}

	@Override
	public InputStream getOriginalStream() {
		throw new RuntimeException("not implemented");
	}

	@Override
	public byte[] getSystemInfoXmlBytes() {
		try {
			return siXmlBytes.read();
		} catch (IOException e) {
			throw new RuntimeException();
		}
	}

	@Override
	public byte[] getHashBytes() {
		// Callers get null here, unlike the empty array the zip reader returns for a missing hash.
		return null;
	}

	@Override
	public byte[] getMonitoringData() {
		try {
			return monitoringCsv.read();
		} catch (IOException e) {
			throw new RuntimeException();
		}
	}

	@Override
	public byte[] getRawMonitoringData() {
		return new byte[0];
	}

	@Override
	public byte[] getMobileSystemInfoBytes() {
		try {
			return mobileJsonBytes.read();
		} catch (IOException e) {
			throw new RuntimeException();
		}
	}

	@Override
	public byte[] getArielleXmlBytes() {
		try {
			return arielleXmlBytes.read();
		} catch (IOException e) {
			throw new RuntimeException();
		}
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
	public void evictCaches() {

	}

}
