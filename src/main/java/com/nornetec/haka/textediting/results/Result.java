/*
 * Holds one immutable timing measurement: a name, two timestamps, a unit, and a flag saying
 * whether it counts toward reported results. The value is the difference of the two timestamps.
 * Each instance logs itself when created and when asked, at debug level if counted and verbose
 * otherwise.
 */
package com.nornetec.haka.textediting.results;

import com.nornetec.haka.textediting.utils.Log;

public final class Result {
    private static final Class<Result> CLAZZ = Result.class;

    private final String mName;
    private final long mStartNs;
    private final long mEndNs;
    private final String mUnit;
    private final boolean mUsedInResults;

    public Result(final String name, final long startNs, final long endNs, final String unit,
            boolean usedInResults) {
        mName = name;
        mStartNs = startNs;
        mEndNs = endNs;
        mUnit = unit;
        mUsedInResults = usedInResults;

        logLevel("Storing " + toString());
    }

    public final String getName() {
        return mName;
    }

    public final String getUnit() {
        return mUnit;
    }

    public final long getStartNs() {
        return mStartNs;
    }

    public final long getEndNs() {
        return mEndNs;
    }

    /**
     * Subtracts in whatever unit the caller's timestamps use and widens to double; start 1000 and
     * end 1250 give 250.0.
     */
    public final double getResult() {
        return mEndNs - mStartNs;
    }

    public final boolean usedInResults() {
        return mUsedInResults;
    }

    @Override
    public final String toString() {
        return new StringBuffer("name: ").append(getName())
                                         .append(" value: ")
                                         .append(getResult())
                                         .append(" ")
                                         .append(getUnit())
                                         .append(" used in results: ")
                                         .append(usedInResults())
                                         .toString();
    }

    public final void log(String message) {
        logLevel(message + "Result " + toString());
    }

    /**
     * Counted results go to debug logging and the rest to verbose, so uncounted ones can be
     * filtered out of the log.
     */
    private final void logLevel(String message) {
        if (mUsedInResults)
            Log.d(CLAZZ, message);
        else
            Log.v(CLAZZ, message);

    }
}
