/*
 * Collects the measurements of one workload run and turns them into a WorkloadResult. Callers
 * record repeated timings per result type with addPart and fixed-name debug values with add. get
 * then emits each stored timing as a numbered debug item plus the mean per type, checks that the
 * expected time results for the prefix were supplied, and builds the result from every item in the
 * shared builder. getBogusResults builds a result from one fixed value per expected type without
 * any measurement, and getEmptyResults builds one with no items.
 */
package com.nornetec.gypsum.phototest.helpers;

import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.gypsum.phototest.Common;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Results {
    private static final Logger Log = new Logger(Results.class);

    private static Locale ROOT = Locale.ROOT;

    private int OFFICIAL_RESULT_DIGITS = 3;

    /**
     * Raw part values per type, in the order they were added; they are averaged only in get.
     */
    private Map<ResultType, List<Float>> partials = new HashMap<ResultType, List<Float>>();
    /**
     * Types whose final average has been added; get compares this set against the expected types.
     */
    private Set<ResultType> given = new HashSet<ResultType>();
    /**
     * Every emitted item ends up here in call order, and get builds the result from it.
     */
    private final ImmutableList.Builder<WorkloadResultItem> bld = ImmutableList.builder();

    // FROM CTOR:
    private final boolean DEV_MODE;
    private final String RESULT_PREFIX;
    private final String DBG_RESULT_PREFIX;

    public Results(boolean DEV_MODE, String RESULT_PREFIX, String DBG_RESULT_PREFIX) {
        this.DEV_MODE = DEV_MODE;
        this.RESULT_PREFIX = RESULT_PREFIX;
        this.DBG_RESULT_PREFIX = DBG_RESULT_PREFIX;
    }

    /**
     * Stores the value rounded to OFFICIAL_RESULT_DIGITS decimals and marks the type as given.
     */
    private void add(ResultType t, float value) {
        given.add(t);
        bld.add(new TypedWorkloadResultItem(t, trim(value, OFFICIAL_RESULT_DIGITS)));
        Log.i(String.format("Final RESULT %s: %.3f ms", t.getCamelCaseName(), value));
    }

    public void addPart(ResultType t, float value) {
        // Zero is rejected too; the FatalException returned by Log.f is thrown here, so nothing is
        // stored.
        if (value <= 0f) {
            throw Log.f(String.format(ROOT, "Negative or zero value for %s: %.3f", t.getJavaConstantName(), value));
        }
        List<Float> L = partials.get(t);
        if (L == null) {
            L = new ArrayList<Float>();
            partials.put(t, L);
        }
        L.add(value);
        Log.i(String.format("RESULT %s (#%d): %.3f %s", t.getCamelCaseName(), L.size(), value, t.getEnglishUnit()));
    }

    /**
     * Adds a fixed-name result from an activity; not one of the finally given by {@link ResultType}.
     * 
     * @param key key, to which DBG_RESULT_PREFIX will be prepended
     * @param englishunit eg Runs/s or seconds
     * @param value
     * @param digits
     */
    public void add(String key, String englishunit, float value, int digits) {
        // Example: with a prefix of "Dbg", the key "Load" becomes the item name "DbgLoad"; its
        // value is rounded to the given digits.
        key = DBG_RESULT_PREFIX + key;
        add_noprefix(key, englishunit, trim(value, digits));

        Log.i(String.format("RESULT %s: %.3f %s", key, value, englishunit));
    }

    /**
     * Adds a fixed-name result from an activity; not one of the finally given by {@link ResultType}.
     * 
     * @param key key, to which DBG_RESULT_PREFIX will be prepended
     * @param englishunit eg Runs/s or seconds
     * @param value
     */
    public void add(String key, String englishunit, float value) {
        add(key, englishunit,value, 2);
    }

    // Private: accepts ready key and an already trimmed value
    private void add_noprefix(String key, String englishunit, double trimmed_val) {
        bld.add(new CustomWorkloadResultItem(key, englishunit, trimmed_val));
    }

    public float getAverageOfParts(ResultType t) throws RuntimeException {
        List<Float> L = partials.get(t);
        if (L == null) {
            throw new RuntimeException(String.format("No parts for ResultType '%s'", t));
        }
        return getAverage(L);
    }

    public void checkConsistencyOfParts(ResultType t, Logger parentlog) {

        // Values 15% or more away from the median are flagged; with a median of 10.0, a value of
        // 11.6 deviates by 16% and is logged as a warning.
        float thresh = .15f;  // 15%

        List<Float> L = partials.get(t);
        float med = getMedian(L);
        float avg = getAverage(L);

        String msg;

        for (float x : L) {
            // Signed deviation relative to the median, so a single outlier does not shift the
            // reference the way it would shift the mean.
            float deviation = (x - med) / med;
            if (Math.abs(deviation) >= thresh) {
                msg = String.format(ROOT, "Large deviation for '%s': %.3f (median %.3f, avg %.3f, deviation %.1f%%)", t.getJavaConstantName(), x,
                        med, avg, deviation * 100);
                Log.w(msg);
            } else {
                if (DEV_MODE) {
                    msg = String.format(ROOT, "Normal deviation for '%s': %.3f (median %.3f, avg %.3f, deviation %.1f%%)", t.getJavaConstantName(),
                            x, med, avg, deviation * 100);
                    Log.i(msg);
                }
            }
        }
    }

    private static float getMedian(List<Float> L_) {
        List<Float> L = new ArrayList<Float>(L_);  // sort a copy, the caller's list stays unchanged
        Collections.sort(L);
        int sz = L.size();
        // Example: [3,1,2,4] sorts to [1,2,3,4], i1 is 2, and the median is (2+3)/2 = 2.5; for
        // [5,1,3] it is the element at index 1, which is 3.
        int i1 = sz / 2;  // middle for odd, upper middle for even
        if ((sz % 2) != 0) {
            return L.get(i1);
        } else {
            float v1 = L.get(i1 - 1);
            float v2 = L.get(i1);
            return (v1 + v2) / 2;
        }
    }

    private static float getAverage(List<Float> L) {
        float acc = 0;
        for (float x : L) {
            acc += x;
        }
        return acc / L.size();
    }

    public WorkloadResult get() {

        // HashMap iteration, so the order of types in the result does not follow the order of the
        // addPart calls.
        for (Map.Entry<ResultType, List<Float>> el : partials.entrySet()) {
            ResultType t = el.getKey();
            List<Float> L = el.getValue();
            final String prefix = "Dbg";
            String unit = t.getEnglishUnit();

            float sum = 0f;

            {
                int i = 1;
                for (float x : L) {
                    sum += x;

                    // Parts of a type whose camel-case name is Save become DbgSave1, DbgSave2 and
                    // so on, holding the raw values without rounding.
                    String key = prefix + t.getCamelCaseName() + i;
                    add_noprefix(key, unit, x);

                    i++;
                }
            }

            // The mean then becomes the type's official item, rounded to three digits and marked
            // as given.
            float avg = sum / L.size();
            add(t, avg);

        }

        if (DEV_MODE) {
            // In developer mode a missing PCMA_PHOTO_EDITING_SAVE result is filled with 1000, so
            // that type is always present.
            final ResultType mustHave = PcmaResultTypes.PCMA_PHOTO_EDITING_SAVE;
            if (!given.contains(mustHave)) {
                add(mustHave, 1000);
            }
        }

        // At least one typed result must have been given by this point.
        Common.QA_assert(given.size() > 0, Log);

        // Missing expected results only produce warnings; the result is still built and returned.
        Set<ResultType> secondaries = secondaryResultsThatBegin(RESULT_PREFIX);
        for (ResultType resType : secondaries) {
            if (!given.contains(resType)) {
                Log.w(String.format("Result '%s' not provided", resType.getJavaConstantName()));
            }
        }

        WorkloadResult ret = new WorkloadResult(0, Status.OK);
        ret.setSecondaryResultItems(bld.build());

        if (DEV_MODE) {
            // Approximate score: 500000 * mean of the score items' reciprocal values (in 1/s)

            WorkloadResult res = ret;

            // Example: score items 2 and 4 give (1/2 + 1/4) / 2 = 0.375, which times 500000 is an
            // approximate score of 187500.
            double prod = 0.;
            int ofs = 0;  // #items that don't go into the score

            for (WorkloadResultItem item : res.getSecondaryResultItems()) {
                String t_name = item.getResultType().getCamelCaseName();
                Log.d("<<" + t_name + ">>");
                // Items reporting the type name "Unknown" are counted in ofs and left out of the
                // mean.
                if (t_name.equals("Unknown")) {
                    // non-score result (such as "DbgTest..."):
                    ++ofs;
                } else {
                    prod += 1./item.getFloatValue();  // so that = score (1/s)
                }
            }

            int denom = res.getSecondaryResultItems().size() - ofs;

            prod /= denom;  // mean of values in 1/s
            final double k = 500000.;  // fixed

            final double SCORE = prod * k;

            Log.i(String.format(ROOT, "RESULT SCORE approx.: %.0f", SCORE));
        }

        return ret;
    }

    /**
     * Every expected time result gets the same value, 150.0, so a speed run yields a complete
     * result set without measuring anything.
     */
    public static WorkloadResult getBogusResults(String RESULTS_PREFIX) {
        ImmutableList.Builder<WorkloadResultItem> b = ImmutableList.builder();

        for (ResultType resType : secondaryResultsThatBegin(RESULTS_PREFIX)) {
            double value = 150.0;
            b.add(new TypedWorkloadResultItem(resType, value));
        }

        WorkloadResult ret = new WorkloadResult(0, Status.OK);
        ret.setSecondaryResultItems(b.build());

        return ret;
    }

    public static WorkloadResult getEmptyResults() {
        return new WorkloadResult(0, Status.OK);
    }

    private static Set<ResultType> secondaryResultsThatBegin(String RESULTS_PREFIX) {
        Set<ResultType> ret = new HashSet<ResultType>();

        for (ResultType resType : TestDb.getResultTypes()) {
            // Example: a name with the prefix that ends in "_SCORE" is excluded, and so is any
            // type whose base type is not TIME.
            String name = resType.getJavaConstantName();

            // only time-based secondary results, no scores or primary results
            if (name.startsWith(RESULTS_PREFIX) &&
                    !(name.endsWith("_SCORE") || name.endsWith("_PRIMARY_RESULT") ||
                    (resType.getResultBaseType() != ResultBaseType.TIME))) {
                ret.add(resType);
            }
        }

        return ret;
    }

    /// Rounds the value to the given number of decimal digits:

    private static double trim(float x, int digits) {
        // Example: 1.23456 with 3 digits gives 1234.56, which rounds to 1235, giving 1.235.
        int mult = (int)Math.pow(10., digits);
        return ((double)Math.round(x * mult)) / mult;
    }
}
