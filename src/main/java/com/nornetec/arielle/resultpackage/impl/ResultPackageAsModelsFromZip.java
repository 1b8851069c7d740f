/*
 * Wraps a raw-file view and a parsed-XML view of one result package, turning them into
 * deserialized models and passing raw byte and DOM access straight through. The benchmark run and
 * system info models are parsed lazily on first request and cached in fields. evictCaches clears
 * those fields and the caches of both wrapped sources. Quirk repairs are applied to the result DOM
 * just before it is deserialized.
 */
package com.nornetec.arielle.resultpackage.impl;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.device.MobileSystemInfo;
import com.nornetec.arielle.model.si.SystemInfoXmlModel;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.quirks.QuirksMode;
import com.nornetec.arielle.resultpackage.ResultPackageAsModels;
import com.nornetec.arielle.resultpackage.ResultPackageAsRawFiles;
import com.nornetec.arielle.resultpackage.ResultPackageAsRawXml;
import com.nornetec.arielle.serialization.ResultSerializer;
import com.nornetec.arielle.serialization.SystemInfoSerializer;
import com.nornetec.arielle.serialization.SystemInfoXmlSerializer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class ResultPackageAsModelsFromZip implements ResultPackageAsModels, ResultPackageAsRawXml, ResultPackageAsRawFiles {

	private static final Logger log         = LoggerFactory.getLogger(ResultPackageAsModelsFromZip.class);

	/**
	 * This and systemInfo are lazily filled caches; null means the model has not been parsed yet.
	 */
	private BenchmarkRunState           bmRunModel;
	private SystemInfoXmlModel          systemInfo;
	private final ResultPackageAsRawFiles files;
	private final ResultPackageAsRawXml   xmls;
	private final QuirksMode            quirksMode;
	private final SystemInfoXmlSerializer systemInfoSerializer;
	private final SystemInfoSerializer  mobileSystemInfoSerializer;
	private final ResultSerializer      resultSerializer;

	/**
	 * Supplied by the constructor and returned as is; evictCaches leaves it untouched.
	 */
	private ImmutableMap<String, ImmutableList<Double>> rawMonitoringDataModel;

	public ResultPackageAsModelsFromZip(
			ResultPackageAsRawFiles files,
			ResultPackageAsRawXml xmls,
			ImmutableMap<String, ImmutableList<Double>> rawMonitoringDataModel,
			QuirksMode quirksMode,
			SystemInfoXmlSerializer systemInfoSerializer,
			SystemInfoSerializer mobileSystemInfoSerializer,
			ResultSerializer resultSerializer) {

		this.files = files;
		this.xmls = xmls;
		this.quirksMode = quirksMode;
		this.systemInfoSerializer = systemInfoSerializer;
		this.mobileSystemInfoSerializer = mobileSystemInfoSerializer;
		this.resultSerializer = resultSerializer;
		this.rawMonitoringDataModel = rawMonitoringDataModel;
	}

	@Override
	public InputStream getOriginalStream() {
		return files.getOriginalStream();
	}

	@Override
	public SystemInfoXmlModel getSystemInfoModel() {
		Document xml = xmls.getSystemInfoXml();
		// A document that fails to parse is logged and replaced by the empty model. That instance
		// is non-null, so it stays cached and the failing parse is not retried until evictCaches.
		if (systemInfo == null) {
			try {
				systemInfo = systemInfoSerializer.deserializeDocument(xml);
			} catch (Exception e) {
				log.warn("Invalid SystemInfo XML found!\n" + getSourceId() + "\nContinuing with only result data.", e);
			}
		}
		if (systemInfo == null) {
			systemInfo = SystemInfoXmlModel.EMPTY_INSTANCE;
		}
		return systemInfo;
	}

	@Override
	public MobileSystemInfo getMobileSystemInfo() {
		// Not cached: each call reads the entry bytes again and deserializes them anew.
		byte[] bytes = files.getMobileSystemInfoBytes();
		return mobileSystemInfoSerializer.deserialize(bytes);
	}

	@Override
	public BenchmarkRunState getBenchmarkRunState() {
		// quirksMode rewrites the DOM in place before deserialization. It runs only on the first
		// call, because the parsed model is cached afterwards. With a null quirksMode the XML is
		// parsed as is.
		if (bmRunModel == null) {
			Document xml = xmls.getArielleXml();
			if (quirksMode != null) {
				quirksMode.handleQuirks(xml, xmls.getProduct());
			}
			bmRunModel = resultSerializer.deserializeDocument(xml);
		}
		return bmRunModel;
	}

	@Override
	public Product getProduct() {
		// Taken from the parsed run state, so the first call triggers parsing and quirk handling
		// rather than asking xmls for the product.
		return getBenchmarkRunState().getProduct();
	}

	@Override
	public void evictCaches() {

		bmRunModel = null;
		systemInfo = null;
		xmls.evictCaches();
		files.evictCaches();
	}

	@Override
	public String getSourceId() {
		return xmls.getSourceId();
	}

	@Override
	public byte[] getSystemInfoXmlBytes() {
		return files.getSystemInfoXmlBytes();
	}

	@Override
	public byte[] getArielleXmlBytes() {
		return files.getArielleXmlBytes();
	}

	@Override
	public byte[] getMobileSystemInfoBytes() {
		return files.getMobileSystemInfoBytes();
	}

	@Override
	public byte[] getMonitoringData() {
		return files.getMonitoringData();
	}

	@Override
	public byte[] getRawMonitoringData() {
		return files.getRawMonitoringData();
	}

	@Override
	public ImmutableMap<String,ImmutableList<Double>> getRawMonitoringDataModel() {
		return rawMonitoringDataModel;
	}

	@Override
	public byte[] getHashBytes() {
		return files.getHashBytes();
	}

	@Override
	public Document getSystemInfoXml() {
		return xmls.getSystemInfoXml();
	}

	@Override
	public Document getArielleXml() {
		return xmls.getArielleXml();
	}

	@Override
	public String toString() {
		return "Result file " + files.getSourceId();
	}

}
