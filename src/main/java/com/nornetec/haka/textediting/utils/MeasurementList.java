package com.nornetec.haka.textediting.utils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stores measurements as time values i.e. current system time - previous system time and prints
 * results for human readable logging.
 */
public class MeasurementList {

    private static final Class<MeasurementList> CLAZZ = MeasurementList.class;

    private final ArrayList<Long> mResults = new ArrayList<Long>(3);

    private boolean mVerboseLog;

    private final String mName;

    /**
     * @param name Human readable name for this list of measurement e.g. UI response time
     */
    public MeasurementList(String name) {
        super();
        mName = name;
        mVerboseLog = false;
    }

    /**
     * @param name Human readable name for this list of measurement e.g. UI response time
     */
    public MeasurementList(final String name, final boolean verbose) {
        super();
        mName = name;
        mVerboseLog = verbose;
    }

    /**
     * Add all measurements in the list to see what was measured in this step
     * @param results List of measurement deltas.
     */
    public void add(final ArrayList<Long> results) {
        // Bulk add does not log, even when verbose is on.
        mResults.addAll(results);
    }

    /**
     * Adds a full system time standing measured from just in time before an action is called and the
     * time right after the action is called. i.e. time it took to complete/call action. Action can
     * be
     * e.g. type char, compress bytes, parse xml file, write file.
     * @param delta Measured time value
     */
    public void add(final long delta) {
        mResults.add(delta);
        if (mVerboseLog) {
            Log.v(CLAZZ, mName + " added value: " + delta);
        }
    }

    public void setVerboseLog(boolean enabled) {
        mVerboseLog = enabled;
    }

    public int getNumberOfResults() {
        return mResults.size();
    }

    /**
     * Integer division truncates, e.g. 10, 11, 13 give 34 / 3 = 11. An empty list gives 0.
     */
    public long getAverage() {
        if (mResults.size() > 0) {
            return sum(false) / mResults.size();
        } else {
            return sum(false);
        }
    }

    public long getMedian() {
        // Sort result
        sortInAscendingOrder();
        final int numberOfMeasurements = mResults.size();
        final int middleElementIndex = numberOfMeasurements / 2;
        long median;
        // Odd counts take the middle value. Even counts average the two middle values, truncated,
        // e.g. 2, 4, 7, 9 give (7 + 4) / 2 = 5. An empty list fails on the index lookup.
        if (numberOfMeasurements % 2 > 0) {
            // Pick the right next to middle index value
            median = mResults.get(middleElementIndex);
        } else {
            // Calculate average from the two to be median values
            median = (mResults.get(middleElementIndex) + mResults.get(middleElementIndex - 1)) / 2;
        }
        return median;
    }

    public long getAverageIgnoreMaxMin() {
        int numberOfMeasurements = mResults.size();
        long value;
        if (numberOfMeasurements >= 3) {
            long lSum = sum(false);
            // Sorted first, so the first and last entries are the min and max. For example, 20,
            // 3, 6, 5 give (34 - 3 - 20) / 2 = 5.
            sortInAscendingOrder();
            long lMinimum = mResults.get(0);
            long lMaximum = mResults.get(numberOfMeasurements - 1);
            value = (lSum - lMinimum - lMaximum) / (numberOfMeasurements - 2);
        } else {
            Log.w(CLAZZ, "Less than 3 results, giving average");
            value = getAverage();
        }
        return value;
    }

    public long sum() {
        return sum(mVerboseLog);
    }

    public long sum(boolean logAll) {
        long accumulator = 0;
        for (long value : mResults) {
            if (logAll) {
                Log.v(CLAZZ, mName + "sum: " + accumulator + " += " + value);
            }
            accumulator += value;
        }
        if (logAll) {
            Log.v(CLAZZ, mName + "sum: " + accumulator);
        }
        return accumulator;
    }

    public long geomMean() {
        return geomMean(mVerboseLog);
    }

    public long count() {
        return mResults.size();
    }

    private long geomMean(boolean logAll) {
        // The product is kept as a double. One zero value makes the mean 0, and an empty list
        // yields 1. For example, 2 and 8 give the square root of 16, which is 4.
        double product = 1.0;
        for (long value : mResults) {
            double prevProduct = product;
            product = product * value;
            if (logAll) {
                Log.v(CLAZZ, mName + " math: " + prevProduct + " * " + value + " = " + product);
            }
        }
        int measurements = mResults.size();
        double mean = measurements > 0 ? Math.pow(product, 1.0 / measurements) : Math.pow(product, 1.0);
        if (Double.isInfinite(product)) {
            double logSum = 0.0;
            for (long value : mResults) {
                logSum += Math.log(value);
            }
            mean = Math.exp(logSum / measurements);
        }
        if (logAll) {
            Log.v(CLAZZ, mName + " geometric mean is: " + mean);
        }
        // Truncated, not rounded.
        return (long) mean;
    }

    public void log() {
        Log.v(CLAZZ, toString());
    }

    @Override
    public String toString() {
        // Logging sorts the list as a side effect.
        sortInAscendingOrder();
        StringBuffer sb = new StringBuffer(mName);
        sb.append(" values (sorted, rounded): ");
        for (long res : mResults) {
            sb.append(res).append(",");
        }
        long sum = sum();
        long avg = getAverage();
        long avgMaxMin = getAverageIgnoreMaxMin();
        long median = mResults.isEmpty() ? 0 : getMedian();
        sb.append("\n").append(mName).append(" sum: ").append(sum).append("ms (")
                .append(sum).append("ns)")
                .append(" average: ").append(avg).append("ms (")
                .append(avg).append("ns)")
                .append(" avg(min,max): ").append(avgMaxMin).append("ms (")
                .append(avgMaxMin).append("ns)")
                .append(" geomMean: ").append(geomMean())
                .append(" median: ").append(median).append("ms (")
                .append(median).append("ns) count;").append(count());
        return sb.toString();
    }

    private void sortInAscendingOrder() {
        Collections.sort(mResults);
    }
}
