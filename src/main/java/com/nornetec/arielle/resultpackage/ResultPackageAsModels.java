package com.nornetec.arielle.resultpackage;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.device.MobileSystemInfo;
import com.nornetec.arielle.model.si.SystemInfoXmlModel;

/**
 * A result package read into the model: the run state, the system information and the raw
 * monitoring series.
 */
public interface ResultPackageAsModels extends BaseResultPackage {

    public BenchmarkRunState getBenchmarkRunState();

    public SystemInfoXmlModel getSystemInfoModel();

    public MobileSystemInfo getMobileSystemInfo();

    public ImmutableMap<String, ImmutableList<Double>> getRawMonitoringDataModel();
}
