package com.nornetec.chops.progress;

/**
 * How far a chops job is.
 */
public interface Progress {

    int getPercentage();

    double getSecondsRemaining();

    double getEstimatedBytesPerSecond();
}
