/*
 * Collects a workload's results and builds the WorkloadResult. addPart records repeated timings
 * per ResultType, and add(name, unit, value) writes debug items straight to the builder. get()
 * turns each series into numbered debug items plus its average as the official typed item, then
 * warns about time-based types under RESULT_PREFIX that were never given. Call get() once per
 * instance, because a second call would append every item again. Static helpers build placeholder
 * or empty results.
 */
package com.nornetec.haka.phototest.helpers;

import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.haka.phototest.Common;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/*! PCMA mobile specific result specifics.
 */
public class Results {
	private static final Logger Log = new Logger(Results.class);
	private static Locale ROOT = Locale.ROOT; // Locale-neutral formatting of floating point numbers.

	// Configurables
	private int OFFICIAL_RESULT_DIGITS = 3;
	private final boolean DEV_MODE;
	private final String RESULT_PREFIX;
	private final String DBG_RESULT_PREFIX;

	// State (logic)
	private Map<ResultType, List<Float>> partials = new HashMap<ResultType, List<Float>>();
	/**
	 * Types that already have an official item; get() checks this set for missing types and for
	 * the DEV_MODE save fill-in.
	 */
	private Set<ResultType> given = new HashSet<ResultType>();

	// State (results)
	private final ImmutableList.Builder<WorkloadResultItem> bld = ImmutableList.builder();

	// API
	public Results(boolean DEV_MODE_, String RESULT_PREFIX_, String DBG_RESULT_PREFIX_) {
		DEV_MODE = DEV_MODE_;
		RESULT_PREFIX = RESULT_PREFIX_;
		DBG_RESULT_PREFIX = DBG_RESULT_PREFIX_;
	}
	/**
	 * Stored rounded to OFFICIAL_RESULT_DIGITS decimals, while the log shows the unrounded value.
	 */
	private void add(ResultType rt, float value) {
		given.add(rt);
		bld.add(new TypedWorkloadResultItem(rt, trim(value, OFFICIAL_RESULT_DIGITS)));
		Log.i(String.format("Final RESULT %s: %.3f ms", rt.getCamelCaseName(), value));
	}
	public void addPart(ResultType rt, float value) {
		// Prohibit that part that have nothing to provide
		if (value <= 0.f)
			throw Log.f(String.format(ROOT, "Negative or zero value for %s: %.3f", rt.getJavaConstantName(), value));

		// Lazy-add parts of series
		List<Float> l = partials.get(rt);
		if (l == null) {
			l = new ArrayList<Float>();
			partials.put(rt, l);
		}
		l.add(value); // No trim() for parts.

		Log.i(String.format("RESULT %s (#%d): %.3f %s", rt.getCamelCaseName(), l.size(), value, rt.getEnglishUnit()));
	}
	public void add(String nameShort, String unit, float value, int digits) {
		// Debug items never enter given, so they do not count as official results.
		String fullname = DBG_RESULT_PREFIX + nameShort;
		add_noprefix(fullname, unit, trim(value, digits));
		Log.i(String.format("RESULT %s: %.3f %s", fullname, value, unit));
	}
	public void add(String nameShort, String unit, float value) {
		// Two decimals by default; for example, 12.3456 becomes 12.35.
		add(nameShort, unit, value, 2);
	}
	private void add_noprefix(String fullname, String unit, double value_trimmed) {
		bld.add(new CustomWorkloadResultItem(fullname, unit, value_trimmed));
	}
	/**
	 * Mean of the parts recorded so far; a type never passed to addPart throws.
	 */
	public float getAverageOfParts(ResultType rt) throws RuntimeException {
		List<Float> l = partials.get(rt);
		if (l == null)
			throw new RuntimeException(String.format("No parts for ResultType '%s'", rt));
		return getAverage(l);
	}
	/**
	 * With a median of 100, parts of 115 or 80 are warned about, while a part of 110 is logged as
	 * normal only in DEV_MODE.
	 */
	public void checkConsistencyOfParts(ResultType rt, Logger log) {
		// Temporal consistency checks
		List<Float> l = partials.get(rt);
		float m = getMedian(l);
		float a = getAverage(l);
		for (float f : l) {
			// Much deviation...
			float rel = (f - m) / m;
			final float PERCENT_TRUE = 15.f;
			// The check is inclusive: a part exactly 15% from the median counts as large.
			if (Math.abs(rel) >= PERCENT_TRUE / 100.f)
				Log.w(String.format(ROOT, "Large deviation for '%s': %.3f (median %.3f, avg %.3f, deviation %.1f%%)",
									rt.getJavaConstantName(), f, m, a, rel * 100.f));
			else {
				if (DEV_MODE)
					Log.i(String.format(ROOT, "Normal deviation for '%s': %.3f (median %.3f, avg %.3f, deviation %.1f%%)",
										rt.getJavaConstantName(), f, m, a, rel * 100.f));
			}
		}
	}
	/**
	 * Sorts a copy so the caller's list keeps its insertion order; even sizes average the middle
	 * pair, so [1, 3, 5, 7] gives 4.
	 */
	private static float getMedian(List<Float> raw) {
		// Clone before sort
		List<Float> l = new ArrayList<Float>(raw);

		Collections.sort(l);
		int size = l.size();
		int mid = size / 2;
		return (size % 2 != 0) ? l.get(mid) : (l.get(mid-1) + l.get(mid)) / 2.f;
	}
	private static float getAverage(List<Float> l) {
		float sum = 0.f;
		for (Float f : l)
			sum += f;
		// An empty list yields 0/0, which is NaN.
		return sum / l.size();
	}
	public WorkloadResult get() {
		for (Map.Entry<ResultType, List<Float>> entry : partials.entrySet()) {
			ResultType rt = entry.getKey();
			List<Float> l = entry.getValue();
			// Parts [10, 20] give debug items named "Dbg" plus the camel-case name plus 1 and 2,
			// stored untrimmed, and an official average of 15.
			String nameShort = "Dbg" + rt.getCamelCaseName();
			String unit = rt.getEnglishUnit();

			int i = 1;
			float sum = 0.f;
			for (float f : l) {
				sum += f;
				add_noprefix(nameShort + i, unit, f);
				i++;
			}
			add(rt, sum / l.size());
		}

		// In DEV_MODE, fill in the save result if the workload did not provide it.
		if (DEV_MODE) {
			ResultType rt_dsd = PcmaResultTypes.PCMA_PHOTO_EDITING_SAVE;
			if (!given.contains(rt_dsd))
				add(rt_dsd, 1e3f);
		}

		// Needs at least one official result, from an addPart series or the DEV_MODE fill-in.
		Common.QA_assert(given.size() > 0, Log);
		// Missing types only cause warnings; the result is still built.
		for (ResultType rt : secondaryResultsThatBegin(RESULT_PREFIX)) {
			if (!given.contains(rt))
				Log.w(String.format("Result '%s' not provided", rt.getJavaConstantName()));
		}

		// All values travel as secondary items.
		WorkloadResult wr = new WorkloadResult(0, Status.OK);
		wr.setSecondaryResultItems(bld.build());

		// Logs 500e3 times the mean reciprocal over items whose type is not "Unknown"; for
		// example, values 1000 and 500 give (0.001 + 0.002) / 2 * 500e3 = 750.
		if (DEV_MODE) {
			double acc = 0.f;
			int N = 0;
			Iterator it = wr.getSecondaryResultItems().i_();
			while (it.hasNext()) {
				WorkloadResultItem w = (WorkloadResultItem) it.next();
				String typ = w.getResultType().getCamelCaseName();
				Log.d("<<" + typ + ">>");
				if (!typ.equals("Unknown")) {
					acc += 1. / w.getFloatValue();
					N += 1;
				}
			}
			double approx = (acc / N) * 500e3;
			Log.i(String.format(ROOT, "RESULT SCORE approx.: %.0f", approx));
		}

		return wr;
	}
	/**
	 * Every time-based type under the prefix gets the same value, so no recorded data is needed.
	 */
	public static WorkloadResult getBogusResults(String prefix) {
		ImmutableList.Builder<WorkloadResultItem> bld = ImmutableList.builder();
		Set<ResultType> avail = secondaryResultsThatBegin(prefix);
		for (ResultType rt : avail)
			bld.add(new TypedWorkloadResultItem(rt, 150.0)); // Placeholder value for speed-run results.
		WorkloadResult wr = new WorkloadResult(0, Status.OK);
		wr.setSecondaryResultItems(bld.build());
		return wr;
	}
	public static WorkloadResult getEmptyResults() {
		return new WorkloadResult(0, Status.OK);
	}
	/**
	 * Keeps TestDb result types whose constant name starts with the prefix, that are TIME-based,
	 * and that end in neither "_SCORE" nor "_PRIMARY_RESULT".
	 */
	private static Set<ResultType> secondaryResultsThatBegin(String prefix) {
		Set<ResultType> avail = new HashSet<ResultType>();
		Iterator it = TestDb.getResultTypes().i_();
		while (it.hasNext()) {
			ResultType rt = (ResultType) it.next();
			String name = rt.getJavaConstantName();
			if (!name.startsWith(prefix))
				continue;
			if (name.endsWith("_SCORE"))
				continue;
			else if (name.endsWith("_PRIMARY_RESULT"))
				continue;
			else if (rt.getResultBaseType() != ResultBaseType.TIME)
				continue;
			avail.add(rt);
		}
		return  avail;
	}

	// Convert float to double rounded to the given number of decimal digits
	private static double trim(float f, int digits) {
		// With 3 digits e is 1000, so 1.23456f becomes round(1234.56) / 1000 = 1.235.
		int e = (int)Math.pow(10.0, digits);
		return (double)Math.round(e * f) / e; // Real rounding instead of erroneous float --> double conversions.
	}
}
