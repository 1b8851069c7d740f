/*
 * Summarises a series of draw measurements. The base value is the mean draw time converted from
 * nanoseconds to milliseconds, and drawPerSecond is the number of draws divided by their total
 * duration in seconds. Both are computed once in the constructor, and the list is then kept for
 * access to each draw.
 */
package com.nornetec.haka.datamanipulation.model.result;

import com.nornetec.haka.datamanipulation.model.result.partial.OnDrawResult;
import com.nornetec.haka.datamanipulation.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

public class RenderDataResult extends BaseResult {

	private List<OnDrawResult> singleResults;
	private Double drawPerSecond;

	public RenderDataResult(String name, List<OnDrawResult> singleResults) {
		// The call to super must come first, so both helpers are static and work only on the
		// argument list.
		super(name, computeAverageTime(singleResults), "ms");
		this.drawPerSecond = computeDrawPerSecond(singleResults);
		this.singleResults = singleResults;
	}

	private static Double computeAverageTime(List<OnDrawResult> singleResults) {
		List<Double> times = new ArrayList<>();
		for (OnDrawResult singleResult : singleResults) {
			times.add(singleResult.getTime());
		}
		double ret = MathUtil.getAritmeticMean(times);
		// nanoseconds to milliseconds
		return ret / 1000000;
	}

	private static double computeDrawPerSecond(List<OnDrawResult> singleResults) {
		if (singleResults.isEmpty()) {
			return 0d;
		}
		// nanoseconds to seconds
		double duration = OnDrawResult.getTotalDuration(singleResults) / Math.pow(10, 9);
		// Example: 4 draws over a total of 2,000,000,000 ns give 4 / 2.0 = 2 draws per second.
		return singleResults.size() / duration;
	}

	public List<OnDrawResult> getSingleResults() {
		return singleResults;
	}

	public int getResultSize() {
		return singleResults.size();
	}

	public Double getDrawPerSecond() {
		return drawPerSecond;
	}

}
