/*
 * Turns result zip bytes into the models view. openZip wraps the bytes as raw package files. open
 * reads the monitoring JSON right away and hands the files, a lazily parsed XML view, the quirk
 * runner and the serializers to ResultPackageAsModelsFromZip.
 */
package com.nornetec.arielle.resultpackage.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteSource;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.quirks.QuirksMode;
import com.nornetec.arielle.resultpackage.ResultPackageAsModels;
import com.nornetec.arielle.resultpackage.ResultPackageAsRawFiles;
import com.nornetec.arielle.resultpackage.ResultPackageOpenService;
import com.nornetec.arielle.serialization.json.impl.SystemInfoSerializerImpl;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomSystemInfoXmlSerializerImpl;
import com.nornetec.arielle.util.JsonUtil;

/**
 * Opens result zips as models. Without a product, the package's product is UNKNOWN and no quirk
 * applies; the run state then names the product its document holds.
 */
public class ResultPackageOpenServiceImpl implements ResultPackageOpenService {

	/**
	 * The anonymous subclass keeps the full generic type, so Jackson reads a map of series name to
	 * list of doubles.
	 */
	private static final TypeReference<ImmutableMap<String, ImmutableList<Double>>> RAW_MONITORING_DATA_TYPE =
			new TypeReference<ImmutableMap<String, ImmutableList<Double>>>() {
			};

	/**
	 * One QuirksMode per service, so the plugin classpath scan runs once per service instance, not
	 * once per zip.
	 */
	private final QuirksMode quirksMode = new QuirksMode();

	@Override
	public ResultPackageAsModels openZip(ByteSource zipFileBytes, String sourceId) {
		// Without a product, UNKNOWN is passed, so only quirk plugins that list UNKNOWN in their
		// QuirkConfig run.
		return openZip(zipFileBytes, Product.UNKNOWN, sourceId);
	}

	@Override
	public ResultPackageAsModels openZip(ByteSource zipFileBytes, Product product, String sourceId) {
		ResultPackageAsRawFiles files = new ResultPackageAsRawFilesFromZip(zipFileBytes, product, sourceId);
		return open(files, quirksMode);
	}

	/**
	 * Puts the models view over raw package files; RawMonitoringData.json, when there, is read
	 * here as series name to samples.
	 */
	static ResultPackageAsModels open(ResultPackageAsRawFiles files, QuirksMode quirksMode) {
		byte[] rawMonitoringData = files.getRawMonitoringData();
		// An empty array means the package has no monitoring file and yields an empty map without
		// parsing.
		ImmutableMap<String, ImmutableList<Double>> rawMonitoringDataModel = rawMonitoringData.length == 0
				? ImmutableMap.<String, ImmutableList<Double>>of()
				: JsonUtil.deserialize(JsonUtil.getCommonMapper(), RAW_MONITORING_DATA_TYPE, ByteSource.wrap(rawMonitoringData));
		// Each package gets new serializer instances; only the quirk runner is shared between
		// packages opened by one service.
		return new ResultPackageAsModelsFromZip(files, new ResultPackageAsRawXmlFromRawFiles(files),
				rawMonitoringDataModel, quirksMode, new JavaxDomSystemInfoXmlSerializerImpl(),
				new SystemInfoSerializerImpl(), new JavaxDomResultXmlSerializerImpl());
	}
}
