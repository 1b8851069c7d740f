/*
 * Holds one fixed progress report; the engine builds one per report from raw values.
 */
package com.nornetec.chops.progress;

public final class SimpleProgress implements Progress {

    /**
     * A shared instance for no progress; its fields are final, so it cannot change.
     */
    public static final SimpleProgress ZERO = new SimpleProgress(0, 0, 0);

    private final int percentage;
    private final double secondsRemaining;
    private final double estimatedBytesPerSecond;

    /**
     * Nothing is range-checked, so the percentage is stored exactly as given.
     */
    public SimpleProgress(int percentage, double secondsRemaining, double estimatedBytesPerSecond) {
        this.percentage = percentage;
        this.secondsRemaining = secondsRemaining;
        this.estimatedBytesPerSecond = estimatedBytesPerSecond;
    }

    @Override
    public int getPercentage() {
        return percentage;
    }

    @Override
    public double getSecondsRemaining() {
        return secondsRemaining;
    }

    @Override
    public double getEstimatedBytesPerSecond() {
        return estimatedBytesPerSecond;
    }

    @Override
    public String toString() {
        // Only the percentage appears in the string form.
        return percentage + "%";
    }
}
