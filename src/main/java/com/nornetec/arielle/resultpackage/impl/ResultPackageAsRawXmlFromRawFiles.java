/*
 * Parses a package's system info and result XML on first request and keeps the documents until
 * evictCaches clears them. After that, the next call parses the bytes again.
 */
package com.nornetec.arielle.resultpackage.impl;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.resultpackage.ResultPackageAsRawFiles;
import com.nornetec.arielle.resultpackage.ResultPackageAsRawXml;
import com.nornetec.arielle.util.XmlUtil;

import java.io.ByteArrayInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Parses the XML files of raw package files, once each until evictCaches. A package without a
 * readable system info file has no system info document (null).
 */
public class ResultPackageAsRawXmlFromRawFiles implements ResultPackageAsRawXml {

	private static final Logger log = LoggerFactory.getLogger(ResultPackageAsRawXmlFromRawFiles.class);

	private final ResultPackageAsRawFiles files;
	private Document systemInfoXml;
	private Document arielleXml;

	public ResultPackageAsRawXmlFromRawFiles(ResultPackageAsRawFiles files) {
		this.files = files;
	}

	@Override
	public Document getSystemInfoXml() {
		if (systemInfoXml == null) {
			byte[] bytes = files.getSystemInfoXmlBytes();
			// Missing or empty bytes give null without caching anything, so each call checks the
			// files again.
			if (bytes == null || bytes.length == 0) {
				return null;
			}
			try {
				systemInfoXml = XmlUtil.streamToDocument(new ByteArrayInputStream(bytes));
			} catch (RuntimeException e) {
				// A parse failure is logged and the cache stays null, so every later call parses
				// and logs again.
				log.warn("Unreadable system info file in " + getSourceId() + ", continuing without it", e);
			}
		}
		return systemInfoXml;
	}

	@Override
	public Document getArielleXml() {
		if (arielleXml == null) {
			// A failure to parse the result XML is not caught here and reaches the caller.
			arielleXml = XmlUtil.streamToDocument(new ByteArrayInputStream(files.getArielleXmlBytes()));
		}
		return arielleXml;
	}

	@Override
	public Product getProduct() {
		return files.getProduct();
	}

	@Override
	public String getSourceId() {
		return files.getSourceId();
	}

	@Override
	public void evictCaches() {
		// Only the parsed documents are dropped; the underlying files object is kept for
		// reparsing.
		systemInfoXml = null;
		arielleXml = null;
	}
}
