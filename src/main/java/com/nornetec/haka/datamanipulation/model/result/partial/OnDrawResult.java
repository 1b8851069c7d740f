package com.nornetec.haka.datamanipulation.model.result.partial;

import java.util.List;

/**
 * One draw of a chart or of the chart list: System.nanoTime() at its start and end.
 */
public class OnDrawResult {

	public long start;
	public long end;

	public OnDrawResult(long start, long end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * The draw's duration in nanoseconds.
	 */
	public double getTime() {
		return end - start;
	}

	/**
	 * The time spent drawing, in nanoseconds: the sum of the draws' durations.
	 */
	public static double getTotalDuration(List<OnDrawResult> results) {
		double total = 0;
		for (OnDrawResult result : results) {
			total += result.getTime();
		}
		return total;
	}
}
