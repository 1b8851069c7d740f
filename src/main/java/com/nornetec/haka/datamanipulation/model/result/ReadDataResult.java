/*
 * Result of reading data points from one Source: it keeps the points and their source, and hands
 * the measured value to the base class in milliseconds.
 */
package com.nornetec.haka.datamanipulation.model.result;

import com.nornetec.haka.datamanipulation.model.DataPoint;
import com.nornetec.haka.datamanipulation.model.Source;

import java.util.List;

public class ReadDataResult extends BaseResult {

	private List<DataPoint> dataPoints;
	private Source source;

	public ReadDataResult(List<DataPoint> dataPoints, double value, Source source, String name) {
		super(name, value, "ms");
		this.dataPoints = dataPoints;
		this.source = source;
	}

	public List<DataPoint> getDataPoints() {
		return dataPoints;
	}

	public Source getSource() {
		return source;
	}

}
