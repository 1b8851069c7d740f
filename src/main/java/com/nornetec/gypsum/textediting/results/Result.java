/*
 * Holds one timed measurement: a name, a start and an end timestamp in nanoseconds, a unit label
 * and a flag that marks whether it counts toward scoring. The span is computed on demand as end
 * minus start. It is converted to milliseconds by dividing by NS_TO_MS. Construction and every
 * call to log go through logLevel, so the flag alone decides whether a line is written at debug or
 * verbose level.
 */
package com.nornetec.gypsum.textediting.results;

import com.nornetec.haka.textediting.utils.Log;

public final class Result
{
                    private static final Class<Result> CLAZZ = Result.class;
                    /**
                     * Nanoseconds per millisecond; getResultMs divides by it, so a span of
                     * 2,500,000 ns reports as 2.5.
                     */
                    public static final int NS_TO_MS = 1000000;
                    
                    /**
                     * Fixed at construction; it picks the level in logLevel and is echoed by
                     * usedInResults and toString.
                     */
                    private final boolean mUsedInResults;
                    private final long mStartNs;
                    private final long mEndNs;
                    private final String mName;
                    private final String mUnit;
                    
                    public Result(final String name,
                                  final long start_ns,
                                  final long end_ns,
                                  final String unit,
                                  final boolean usedInResults)
                    {
                                    super();
                                    
                                    this.mName = name;
                                    this.mStartNs = start_ns;
                                    this.mEndNs = end_ns;
                                    this.mUnit = unit;
                                    this.mUsedInResults = usedInResults;
                    
                                    // Runs after every field is assigned, because toString reads
                                    // the name, both timestamps, the unit and the flag.
                                    logLevel("Storing " + toString());
                    }
                    
                    public final String getName()
                    {
                                    return mName;
                    }
                    
                    public final String getUnit()
                    {
                                    return mUnit;
                    }
                    
                    public final long getStartNs()
                    {
                                    return mStartNs;
                    }
                    
                    public final long getEndNs()
                    {
                                    return mEndNs;
                    }
                    
                    public final double getResultNs()
                    {
                                    // The long difference is widened to double; nothing orders the
                                    // timestamps, so an end before the start yields a negative
                                    // span.
                                    return mEndNs - mStartNs;
                    }
                    
                    public final double getResultMs()
                    {
                                    // Floating-point division keeps the fraction: start 1,000,000
                                    // and end 3,500,000 give 2,500,000 ns, then 2.5 ms.
                                    return getResultNs() / NS_TO_MS;
                    }
                    
                    public final boolean usedInResults()
                    {
                                    return mUsedInResults;
                    }
                    
                    @Override
                    public final String toString()
                    {
                                    final StringBuffer lStrBuff = new StringBuffer();
                                    
                                    // The printed value is always the getResultMs figure, followed
                                    // by the stored unit string exactly as given.
                                    lStrBuff.append("name: ").append(this.getName()).append(" value: ").append(this.getResultMs())
                                                    .append(" ")
                                                    .append(this.getUnit()).append(" used in results: ").append(this.usedInResults());
                                    
                                    return lStrBuff.toString();
                    }
                    
                    public final void log(final String preTag)
                    {
                                    // preTag is prepended verbatim, so callers supply their own
                                    // trailing space, as getResult does with "Get ".
                                    logLevel(preTag + "Result " + toString());
                    }
                    
                    // Results used in scoring are logged at debug level, others at verbose level
                    private final void logLevel(final String text)
                    {
                                    if (mUsedInResults)
                                    {
                                                    Log.d(CLAZZ, text);
                                    }
                                    else
                                    {
                                                    Log.v(CLAZZ, text);
                                    }
                    }
                    
}
