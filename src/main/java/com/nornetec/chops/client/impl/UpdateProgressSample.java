/*
 * A sample collects processed bytes over one window of time. It closes once more than one second
 * has passed, at which point it stores its average rate, or once no expected bytes remain. The
 * model replaces each closed sample with a new one that carries the running total forward.
 */
package com.nornetec.chops.client.impl;

import com.google.common.base.Preconditions;

/**
 * Data structure containing data about a sample of processed update data.
 *
 */
public class UpdateProgressSample {

    public static final long NANOS_IN_SEC = 1000000000L;
    private double bytesPerSecondEma;
    private long processedBytes;
    private long sampleBytes;
    private final long expectedTotalBytes;
    private final long sampleStartNanos = System.nanoTime();
    private boolean ready = false;

    public UpdateProgressSample(long expectedTotalBytes) {
        this.expectedTotalBytes = expectedTotalBytes;
    }

    /**
     * Keeps the running total but starts a new window with zero sample bytes, a fresh clock and no
     * rate.
     */
    public UpdateProgressSample(UpdateProgressSample previous) {
        this.processedBytes = previous.processedBytes;
        this.expectedTotalBytes = previous.expectedTotalBytes;
    }

    public long getBytesRemaining() {
        return Math.max(0L, expectedTotalBytes - processedBytes);
    }

    public void onProcessedBytes(long bytes) {
        // A closed sample rejects further bytes with IllegalStateException.
        Preconditions.checkState(!ready, "Sample is closed.");
        processedBytes += bytes;
        sampleBytes += bytes;

        double sampleDurationSeconds = getSampleDurationSeconds();

        // The stored rate is this window's average. Example: 5,000,000 bytes in 1.25 s gives
        // 4,000,000 bytes per second.
        if(sampleDurationSeconds > 1) {
            bytesPerSecondEma = sampleBytes / sampleDurationSeconds;
            ready = true;
        }

        // A sample can close here before one second has passed; its rate then stays 0.
        if(getBytesRemaining() == 0) {
            ready = true;
        }
    }

    private double getSampleDurationSeconds() {
        return (((double) System.nanoTime()) - (double) sampleStartNanos) / 1000000000.0;
    }

    public long getProcessedBytes() {
        return processedBytes;
    }

    public double getSecondsRemaining() {
        return calculateEstimatedSecondsRemaining(getBytesRemaining(), getEstimatedBytesPerSecond());
    }

    /**
     * A NaN, zero or negative rate counts as no estimate.
     */
    private static boolean isBytesPerSecondEstimate(double bytesPerSecondEma) {
        return !Double.isNaN(bytesPerSecondEma) && bytesPerSecondEma > 0;
    }

    public double getEstimatedBytesPerSecond() {
        return isBytesPerSecondEstimate(bytesPerSecondEma) ? bytesPerSecondEma : 0;
    }

    /**
     * Example: 250 of 1000 bytes gives Math.round(25.0f) = 25. An expected total of zero reports
     * 100.
     */
    public int getPercentage() {
        return getExpectedTotalBytes() == 0 ?
                100 :
                Math.round(100f * getProcessedBytes() / getExpectedTotalBytes());
    }

    public long getExpectedTotalBytes() {
        return expectedTotalBytes;
    }

    public boolean isReady() {
        return ready;
    }

    public static double calculateEstimatedSecondsRemaining(double bytesRemaining, double bytesPerSecond) {
        // Returns NaN when there is no usable rate, for example for a sample that closed on
        // completion before one second.
        return isBytesPerSecondEstimate(bytesPerSecond) ? bytesRemaining / bytesPerSecond : Double.NaN;
    }
}
