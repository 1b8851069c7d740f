package com.nornetec.arielle.resultpackage.impl;

import com.google.common.base.Charsets;
import com.google.common.io.ByteSource;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.quirks.QuirksMode;
import com.nornetec.arielle.resultpackage.ResultPackageAsModels;
import com.nornetec.arielle.resultpackage.ResultPackageFactory;

/**
 * Makes a result package of a system info XML and a result XML given as strings; it has no
 * mobile system info and no monitoring data.
 */
public class ResultPackageFactoryImpl implements ResultPackageFactory {

	@Override
	public ResultPackageAsModels getPackage(String siXml, String resultXml, Product product, String sourceId) {
		ByteSource empty = ByteSource.empty();
		return ResultPackageOpenServiceImpl.open(new ResultPackageAsRawFilesToZip(
				ByteSource.wrap(siXml.getBytes(Charsets.UTF_8)), empty,
				ByteSource.wrap(resultXml.getBytes(Charsets.UTF_8)), product, empty, empty, sourceId),
				new QuirksMode());
	}
}
