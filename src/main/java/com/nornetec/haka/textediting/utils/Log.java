/*
 * Thin wrappers that send messages to the Android log, tagged with the caller's class name, plus a
 * hook that also fails a registered workload. setWorkload must be called before workloadFailed for
 * the failure to reach a workload; until then failures are only logged.
 */
package com.nornetec.haka.textediting.utils;

import com.nornetec.booga.workload.BaseWorkloadActivity;

import java.util.HashMap;

public final class Log {

    private static final boolean USE_SLF4J = false;

    // The workload that workloadFailed fails; the gypsum copy of the writing workload sets it.
    private static BaseWorkloadActivity sWorkload;

    private static final HashMap<Class<?>, org.slf4j.Logger> loggers = new HashMap<Class<?>, org.slf4j.Logger>();

    public final static void e(Class<?> clazz, String message, Exception e) {
        String tag = "No class name";
        // A null class still logs under a placeholder tag, after first writing that placeholder
        // under the Log tag.
        if (clazz != null) {
            tag = clazz.getName();
        } else {
            android.util.Log.e("Log", tag);
        }
        if (e != null) {
            android.util.Log.e(tag, message, e);
        } else {
            android.util.Log.e(tag, message);
        }
    }

    public final static void w(Class<?> clazz, String message) {
        android.util.Log.w(clazz.getName(), message);
    }

    public final static void w(Class<?> clazz, String message, Exception e) {
        // The exception is reduced to its message text; its stack trace is not logged.
        w(clazz, message + " message: " + e.getMessage());
    }

    public final static void i(Class<?> clazz, String message) {
        android.util.Log.i(clazz.getName(), message);
    }

    public final static void d(Class<?> clazz, String message) {
        android.util.Log.d(clazz.getName(), message);
    }

    public final static void v(Class<?> clazz, String message) {
        android.util.Log.v(clazz.getName(), message);
    }

    public final static void setWorkload(BaseWorkloadActivity workload) {
        sWorkload = workload;
    }

    /**
     * Logs the failure and fails the workload set through setWorkload, on its UI thread since
     * callers may be in a background task. e may be null.
     */
    public final static void workloadFailed(Class<?> clazz, final String message, Exception e) {
        e(clazz, message, e);
        // Read once, so the runnable fails the workload registered at call time even if
        // setWorkload runs again before it executes.
        final BaseWorkloadActivity workload = sWorkload;
        if (workload != null) {
            workload.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    workload.workloadFailed(message);
                }
            });
        }
    }

    /**
     * Creates each class's slf4j logger on first request and reuses it from the map afterwards.
     */
    private final static org.slf4j.Logger getLogger(Class<?> clazz) {
        if (!loggers.containsKey(clazz)) {
            loggers.put(clazz, org.slf4j.LoggerFactory.getLogger(clazz));
        }
        return loggers.get(clazz);
    }
}
