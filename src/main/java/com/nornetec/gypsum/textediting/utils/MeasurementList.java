/*
 * Collects long samples, which toString treats as nanoseconds, and derives sum, mean, trimmed
 * mean, median and geometric mean from them. Several readers sort the list in place, so insertion
 * order is lost once getMedian, getAverageIgnoreMaxMin or toString has run. The verbose flag
 * affects single adds and the no-argument sum and geomMean; getAverage and the trimmed mean pass
 * false explicitly.
 */
package com.nornetec.gypsum.textediting.utils;

import com.nornetec.haka.textediting.utils.Log;
import java.util.ArrayList;
import java.util.Collections;

public class MeasurementList {

    private static final Class<MeasurementList> CLAZZ = MeasurementList.class;

    private final ArrayList<Long> mResults;
    private final String mName;
    private boolean mVerboseLog;

    public MeasurementList(String name) {
        mResults = new ArrayList<Long>(3);
        mName = name;
        mVerboseLog = false;
    }

    public MeasurementList(String name, boolean verboseLog) {
        mResults = new ArrayList<Long>(3);
        mName = name;
        mVerboseLog = verboseLog;
    }

    /**
     * The bulk add skips verbose logging.
     */
    public void add(ArrayList<Long> results) {
        mResults.addAll(results);
    }

    public void add(long value) {
        mResults.add(value);
        if (mVerboseLog) {
            Log.v(CLAZZ, mName + " added value: " + value);
        }
    }

    public void setVerboseLog(boolean value) {
        mVerboseLog = value;
    }

    public int getNumberOfResults() {
        return mResults.size();
    }

    public long getAverage() {
        // Integer division truncates; an empty list returns the empty sum, 0.
        long average = (mResults.size() > 0 ? sum(false) / mResults.size() : sum(false));
        return average;
    }

    public long getMedian() {
        // Needs at least one sample. With an even count the two middle values are averaged, so 1,
        // 3, 5, 7 gives 4.
        sortInAscendingOrder();
        int size = mResults.size();
        long median = (size % 2) > 0 ? mResults.get(size / 2) : (mResults.get(size / 2) + mResults.get(size / 2 - 1)) / 2;
        return median;
    }

    /**
     * Ignore minimum and maximum
     *
     * @return Average removing minimum and maximum.
     */
    public long getAverageIgnoreMaxMin() {
        int size = mResults.size();
        long average;
        if (size >= 3) {
            // Sorted first, so the first and last stored values are the minimum and maximum.
            sortInAscendingOrder();
            // For example, 1, 2, 3, 10 gives (16 - 1 - 10) / 2 = 2.
            average = (sum(false) - mResults.get(0) - mResults.get(size - 1)) / (size - 2);

        } else {
            Log.w(CLAZZ, "Less than 3 results, giving average");
            average = getAverage();
        }
        return average;
    }

    public long sum() {
        return sum(mVerboseLog);
    }

    public long sum(boolean verboseLog) {
        long sum = 0;
        for (Long result : mResults) {
            long value = result;
            if (verboseLog) {
                Log.v(CLAZZ, mName + "sum: " + sum + " += " + value);
            }
            sum += value;
        }
        if (verboseLog) {
            Log.v(CLAZZ, mName + "sum: " + sum);
        }
        return sum;
    }

    public long geomMean() {
        return geomMean(mVerboseLog);
    }

    public long count() {
        return mResults.size();
    }

    private long geomMean(boolean verboseLog) {
        double math = 1;

        for (Long result : mResults) {
            long value = result;
            // Each factor is divided by 1000000 to keep the running product small, and the root is
            // scaled back below. For 2000000 and 8000000 the product is 16 and its square root 4,
            // giving 4000000.
            double newMath = (math * (value)) / 1000000;
            if (verboseLog) {
                Log.v(CLAZZ, mName + " math: " + math + " * " + value + " = " + newMath);
            }
            math = newMath;
        }

        double geoMean;
        int size = mResults.size();
        if (size > 0) {
            geoMean = Math.pow(math, 1.0 / (size)) * 1000000;
        } else {
            // With no samples the product stays 1, so the result is 1000000.
            geoMean = Math.pow(math, 1.0) * 1000000;
        }

        if (verboseLog) {
            Log.v(CLAZZ, mName + " geometric mean is: " + geoMean);
        }

        return (long) geoMean;
    }

    public void log() {
        Log.v(CLAZZ, toString());
    }

    @Override
    public String toString() {
        // Sorting here reorders the stored samples as a side effect of logging.
        sortInAscendingOrder();
        StringBuffer sb = new StringBuffer(mName);
        sb.append(" values (sorted, rounded): ");
        for (Long result : mResults) {
            sb.append(result / 1000000);
            sb.append(",");
        }
        long sum = sum();
        long average = getAverage();
        long avgMaxMin = getAverageIgnoreMaxMin();
        // The median alone is guarded, because getMedian needs a sample; on an empty list the
        // other statistics give 0, except geomMean, which gives 1000000.
        long median = mResults.isEmpty() ? 0 : getMedian();
        sb.append("\n").append(mName)
                .append(" sum: ").append(sum / 1000000).append("ms (").append(sum).append("ns)")
                .append(" average: ").append(average / 1000000).append("ms (").append(average).append("ns)")
                .append(" avg(min,max): ").append(avgMaxMin / 1000000).append("ms (").append(avgMaxMin).append("ns)")
                .append(" geomMean: ").append(geomMean() / 1000000)
                .append(" median: ").append(median / 1000000).append("ms (").append(median).append("ns)")
                .append(" count;").append(count());
        return sb.toString();
    }

    private void sortInAscendingOrder() {
        // sort list
        Collections.sort(mResults);
    }

}
