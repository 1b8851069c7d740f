/*
 * Rate-limits a Runnable. tryNow runs it immediately if more than the fence interval has passed
 * since the last run; otherwise it schedules one delayed retry on an Android Handler and drops
 * further calls while that retry is pending. The retry clears the pending flag and calls tryNow
 * again. Because new Handler() binds to the calling thread's Looper, a postponing call must come
 * from a thread that has one.
 */
package com.nornetec.booga.application.jsbridge.impl;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodCallFence {

    private static final Logger logger = LoggerFactory.getLogger(MethodCallFence.class);

    private volatile long lastCall;
    private final long fence;
    private final Runnable runnable;
    private volatile boolean queuing = false;

    public MethodCallFence(long fenceTimeNanos, Runnable runnable) {
        this.fence = fenceTimeNanos;
        this.runnable = runnable;
    }

    public synchronized void tryNow() {
        long time = System.nanoTime();
        // Strictly greater, so a call exactly fence nanos after the last run is postponed; e.g.
        // with a 100 ms fence, a call 30 ms after a run waits 70 ms.
        if (lastCall + fence < time) {
            lastCall = time;
            logger.trace("executing method call");
            runnable.run();
        } else if (!queuing) {
            queuing = true;
            final long wait = (lastCall + fence) - time;
            logger.trace("postponing call due to timed method fence (lastCall: {} fence: {} time: {}, wait: {})",
                    TimeUnit.NANOSECONDS.toMillis(lastCall),
                    TimeUnit.NANOSECONDS.toMillis(fence),
                    TimeUnit.NANOSECONDS.toMillis(time),
                    TimeUnit.NANOSECONDS.toMillis(wait)
            );

            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logger.trace("postponed call retry");
                    queuing = false;
                    // The retry runs on the Handler's thread and takes this object's lock again
                    // through the synchronized method.
                    tryNow();
                }
            }, TimeUnit.NANOSECONDS.toMillis(wait));
        } else {
            logger.trace("skipping method call, already queued");
        }
    }
}
