package com.nornetec.sereia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * Reference score data of one test (and OS version) in the device list metadata: the score cap
 * above which a result counts as capped (0 = none).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaxAndAvgReferenceScoreJson {
	private TestAndPresetType testAndPresetType;
	private long scoreCap;
	private String osVersion;

	public TestAndPresetType getTestAndPresetType() {
		return testAndPresetType;
	}

	public void setTestAndPresetType(TestAndPresetType testAndPresetType) {
		this.testAndPresetType = testAndPresetType;
	}

	public long getScoreCap() {
		return scoreCap;
	}

	public void setScoreCap(long scoreCap) {
		this.scoreCap = scoreCap;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
}
