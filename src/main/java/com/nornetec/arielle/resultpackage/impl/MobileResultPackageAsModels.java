package com.nornetec.arielle.resultpackage.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.device.MobileSystemInfo;
import com.nornetec.arielle.model.si.SystemInfoXmlModel;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.resultpackage.ResultPackageAsModels;

/**
 * A run state of this device, not yet written to a file, as a result package. It has no desktop
 * system info (null, so exports leave that part out), no mobile system info and no monitoring
 * data.
 */
public class MobileResultPackageAsModels implements ResultPackageAsModels {

	private final BenchmarkRunState benchmarkRunState;

	public MobileResultPackageAsModels(BenchmarkRunState benchmarkRunState) {
		this.benchmarkRunState = benchmarkRunState;
	}

	@Override
	public BenchmarkRunState getBenchmarkRunState() {
		return benchmarkRunState;
	}

	@Override
	public SystemInfoXmlModel getSystemInfoModel() {
		return null;
	}

	@Override
	public MobileSystemInfo getMobileSystemInfo() {
		return null;
	}

	@Override
	public ImmutableMap<String, ImmutableList<Double>> getRawMonitoringDataModel() {
		return ImmutableMap.of();
	}

	@Override
	public Product getProduct() {
		return benchmarkRunState.getProduct();
	}

	@Override
	public String getSourceId() {
		return "Result of this device";
	}

	@Override
	public void evictCaches() {
	}
}
