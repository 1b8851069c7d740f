package com.nornetec.pcma.tensorflow.caffe;

import java.util.ArrayList;
import java.util.List;

/** Timing helpers of the computer vision workload. */
public final class Utils {

	private Utils() {
	}

	/**
	 * Mean of the measured times, as the storage workload takes it: with withoutMinMax, one smallest
	 * and one largest time are left out when more than two were measured.
	 */
	public static double getAVGResult(List<Long> times, boolean withoutMinMax) {
		ArrayList<Double> values = new ArrayList<>();
		for (Long time : times) {
			values.add((double) time);
		}
		return com.nornetec.hasapiko.storagetest.Utils.getAVGResult(values, withoutMinMax);
	}
}
