/*
 * Measures the delay between a frame becoming ready and being rendered, and counts frames that
 * arrive while an earlier one is still unrendered. Callers pair frameReady with frameRender. Each
 * completed pair records one latency and posts a recomputation of the mean and coefficient of
 * variation to a private handler thread.
 */
package com.nornetec.pcma.videoediting.app.mediaeffects;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

public class FrameCounter implements Runnable {
    private List<Long> frameLatencies = new ArrayList<>();
    private long droppedFrames;
    private long frameReadyTimestamp;
    private double avgLat;
    private double coVarLat;
    private Handler tickHandler;
    private boolean frameWaitingForRender = false;


    public FrameCounter(String threadName) {
        // statistics are computed on a dedicated thread
        HandlerThread handlerThread = new HandlerThread(threadName);
        handlerThread.start();
        tickHandler = new Handler(handlerThread.getLooper());
    }


    public void frameReady() {
        // A second ready frame that arrives before the pending one renders counts as dropped, and
        // the older timestamp is kept.
        if (frameWaitingForRender) {
            droppedFrames++;
        } else {
            frameReadyTimestamp = System.currentTimeMillis();
            frameWaitingForRender = true;
        }
    }

    public synchronized void frameRender() {
        // A render with no pending frame records nothing.
        if (frameWaitingForRender && frameReadyTimestamp > 0) {
            frameLatencies.add(System.currentTimeMillis() - frameReadyTimestamp);
            tickHandler.post(this);
            frameWaitingForRender = false;
        }
    }

    public double getCoVarLat() {
        return coVarLat;
    }

    public double getAvgLat() {
        return avgLat;
    }

    public long getDroppedFrames() {
        return droppedFrames;
    }

    @Override
    public synchronized void run() {
        if (frameLatencies.isEmpty()) {
            avgLat = 0;
            return;
        }

        double avg = 0;
        for (Long latency : frameLatencies) {
            avg += latency;
        }

        int size = frameLatencies.size();
        avgLat = avg / size;

        double tmp = 0;
        for (Long latency : frameLatencies) {
            tmp += Math.pow((latency - avgLat), 2);
        }

        // The coefficient of variation is the sample standard deviation divided by the mean. For
        // example, latencies 10 and 30 give mean 20, deviation about 14.1 and a ratio of about
        // 0.71.
        if (size < 2)
            coVarLat = 0;
        else
            coVarLat = Math.sqrt(tmp / (size - 1)) / avgLat;

    }

    public synchronized void reset() {
        frameLatencies.clear();

        droppedFrames = 0;
        avgLat = 0.0;
        coVarLat = 0.0;
    }


}
