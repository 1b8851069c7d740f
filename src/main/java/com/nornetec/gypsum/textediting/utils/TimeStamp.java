/*
 * Records named System.nanoTime readings in a map and reports differences between them. A START
 * stamp is taken on construction and on reset, and end() adds END. Reusing a name overwrites the
 * earlier reading.
 */
package com.nornetec.gypsum.textediting.utils;

import com.nornetec.haka.textediting.utils.Log;
import java.util.HashMap;

public class TimeStamp {

  private static Class<TimeStamp> CLAZZ = TimeStamp.class;

  public static int NS_TO_MS = 1000000;
  public static String START = "start";
  public static String END = "end";

  private HashMap<String, Long> mTimeStamps = new HashMap<String, Long>();

  private boolean mVerbose = false;

  public TimeStamp() {
    setStamp(START);
  }

  public TimeStamp(boolean isVerbose) {
    // Verbose is set after the START stamp, so that first stamp is never logged.
    this();
    mVerbose = isVerbose;
  }

  public void end() {
    setStamp(END);
  }

  public void addStamp(String newStampName) {
    setStamp(newStampName);
  }

  public long getTimeTotalNs() {
    return getTimeBetweenNs(END, START);
  }

  public long getTimeTotalMs() {
    return getTimeBetweenMs(END, START);
  }

  /**
   * Returns the first stamp minus the second, so the later stamp goes first. The totals pass END
   * before START and need end() to have run.
   */
  public long getTimeBetweenNs(String stampStartName, String stampEndName) {
    long time = getStamp(stampStartName) - getStamp(stampEndName);
    if (mVerbose) {
      Log.v(CLAZZ, "Time between stamp " + stampStartName + " and " + stampEndName + ": " + time);
    }
    return time;
  }

  public long getTimeBetweenMs(String stampStartName, String stampEndName) {
    // Integer division truncates, so 1999999 ns reads as 1 ms.
    return getTimeBetweenNs(stampStartName, stampEndName) / NS_TO_MS;
  }

  public void log() {
    Log.v(CLAZZ, "TimeStamp contains these keys and their values:");
    for (String name : mTimeStamps.keySet()) {
      Log.v(CLAZZ, name + " = " + getStamp(name));
    }
  }

  public void reset() {
    Log.v(CLAZZ, "Clear all stamps");
    mTimeStamps.clear();
    setStamp(START);
  }

  private void setStamp(String stampName) {
    long time = System.nanoTime();
    if (mVerbose) {
      if (mTimeStamps.keySet().contains(stampName)) {
        Log.w(CLAZZ, "Overriding stamp name: " + stampName + " previous value: " + getStamp(stampName));
      }
      Log.v(CLAZZ, "Set stamp: " + stampName + " at time: " + time);
    }
    mTimeStamps.put(stampName, time);
  }

  private long getStamp(String stampName) {
    if (mVerbose && !mTimeStamps.keySet().contains(stampName)) {
      final String msg = "Does not contain Stamp: " + stampName;
      Log.workloadFailed(CLAZZ, msg, new Exception(msg));
    }
    // For a missing name, get returns null and unboxing throws NullPointerException; verbose mode
    // reports the missing stamp first.
    long timeStamp = mTimeStamps.get(stampName);
    return timeStamp;
  }


}
