/*
 * Jackson bean for the device list metadata: unknown JSON properties are ignored on read, and each
 * field is read and written through its getter and setter.
 */
package com.nornetec.sereia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Device list metadata: its timestamp ("yyyy-MM-dd'T'HH:mm"), reference scores and the result
 * counts of the last query.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceListMetadata {
	private String timestamp;
	/**
	 * Starts empty, so a file that leaves this field out reads as no reference scores rather than
	 * null.
	 */
	private List<MaxAndAvgReferenceScoreJson> referenceScores = new ArrayList<>();
	private int totalResultCount;
	private int resultCount;

	public DeviceListMetadata() {
	}

	public DeviceListMetadata(DeviceListMetadata other) {
		this.timestamp = other.timestamp;
		// The list itself is shared, not copied: a change to its entries through either object
		// shows in both, while the timestamp and counts are independent.
		this.referenceScores = other.referenceScores;
		this.totalResultCount = other.totalResultCount;
		this.resultCount = other.resultCount;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public List<MaxAndAvgReferenceScoreJson> getReferenceScores() {
		return referenceScores;
	}

	public void setReferenceScores(List<MaxAndAvgReferenceScoreJson> referenceScores) {
		this.referenceScores = referenceScores;
	}

	public int getTotalResultCount() {
		return totalResultCount;
	}

	public void setTotalResultCount(int totalResultCount) {
		this.totalResultCount = totalResultCount;
	}

	public int getResultCount() {
		return resultCount;
	}

	public void setResultCount(int resultCount) {
		this.resultCount = resultCount;
	}
}
