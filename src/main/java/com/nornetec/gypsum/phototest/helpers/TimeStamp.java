/*
 * Measures elapsed time in milliseconds from construction or from the previous read; every read of
 * either kind resets the point that sinceLastRead_ms measures from.
 */
package com.nornetec.gypsum.phototest.helpers;

public class TimeStamp {

    private final long t0_ns;
    private long last_ns;

    public TimeStamp() {
        t0_ns = System.nanoTime();
        last_ns = t0_ns;
    }

    public float since_ms() {
        return since_ns(t0_ns) * 1e-6f;
    }

    public float sinceLastRead_ms() {
        return since_ns(last_ns) * 1e-6f;
    }

    private long since_ns(long last_ns_) {
        long now_ns = System.nanoTime();
        last_ns = now_ns;
        return now_ns - last_ns_;
    }
}
