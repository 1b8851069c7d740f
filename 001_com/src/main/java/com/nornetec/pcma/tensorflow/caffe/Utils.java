package com.nornetec.pcma.tensorflow.caffe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Timing helpers of the computer vision workload. */
public final class Utils {

	private Utils() {
	}

	/**
	 * Mean of the measured times. With withoutMinMax, one smallest and one largest time are left out
	 * when more than two were measured, so a single warm-up or hiccup does not move the mean.
	 */
	public static double getAVGResult(List<Long> times, boolean withoutMinMax) {
		List<Long> sorted = new ArrayList<>(times);
		Collections.sort(sorted);
		if (withoutMinMax && sorted.size() > 2) {
			sorted = sorted.subList(1, sorted.size() - 1);
		}
		double sum = 0;
		for (Long time : sorted) {
			sum += time;
		}
		return sorted.isEmpty() ? 0 : sum / sorted.size();
	}
}
