/*
 * Records named System.nanoTime readings in a map and returns differences between two of them in
 * nanoseconds or whole milliseconds. A start stamp is taken on construction and on reset, end sets
 * the end stamp, and any other name can be added. Stamping the same name again overwrites it.
 */
package com.nornetec.haka.textediting.utils;

import java.util.HashMap;

/**
 * Saves timestamps and calculates time between them
 */
@Deprecated
public class TimeStamp {

    public static String START = "start";

    public static String END = "end";

    public static int NS_TO_MS = 1000000;

    private static Class<TimeStamp> CLAZZ = TimeStamp.class;

    private HashMap<String, Long> mTimeStamps = new HashMap<String, Long>();

    private boolean mVerbose = false;

    public TimeStamp() {
        setStamp(START);
    }

    public TimeStamp(boolean verbose) {
        // START is stamped before mVerbose is set, so that first stamp is never logged.
        this();
        mVerbose = verbose;
    }

    public void end() {
        setStamp(END);
    }

    public void addStamp(String name) {
        setStamp(name);
    }

    public long getTimeTotalNs() {
        return getTimeBetweenNs(END, START);
    }

    public long getTimeTotalMs() {
        return getTimeBetweenMs(END, START);
    }

    public long getTimeBetweenNs(String name1, String name2) {
        long time = getStamp(name1) - getStamp(name2);
        if (mVerbose) {
            Log.v(CLAZZ, "Time between stamp " + name1 + " and " + name2 + ": " + time);
        }
        return time;
    }

    public long getTimeBetweenMs(String name1, String name2) {
        // Integer division truncates: 2,500,000 ns gives 2 ms.
        return getTimeBetweenNs(name1, name2) / NS_TO_MS;
    }

    public void log() {
        Log.v(CLAZZ, "TimeStamp contains these keys and their values:");
        for (String key : mTimeStamps.keySet()) {
            Log.v(CLAZZ, key + " = " + getStamp(key));
        }
    }

    public void reset() {
        Log.v(CLAZZ, "Clear all stamps");
        // The end stamp is cleared too, so end must be called again before a total is requested.
        mTimeStamps.clear();
        setStamp(START);
    }

    private void setStamp(String name) {
        long now = System.nanoTime();
        if (mVerbose) {
            if (mTimeStamps.keySet().contains(name)) {
                Log.w(CLAZZ, "Overriding stamp name: " + name + " previous value: " + getStamp(name));
            }
            Log.v(CLAZZ, "Set stamp: " + name + " at time: " + now);
        }
        mTimeStamps.put(name, now);
    }

    private long getStamp(String name) {
        if (mVerbose && !mTimeStamps.keySet().contains(name)) {
            String message = "Does not contain Stamp: " + name;
            Log.e(CLAZZ, message, new Exception(message));
        }
        // A name that was never stamped gives null here, and unboxing it to long throws
        // NullPointerException; verbose mode logs the error first.
        return mTimeStamps.get(name);
    }
}
