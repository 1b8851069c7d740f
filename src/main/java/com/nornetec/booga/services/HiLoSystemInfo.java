/*
 * Extends SystemInfo with a high and a low SystemInfo snapshot. HiloCollector accumulates numbers
 * into count, sum, minimum and maximum.
 */
package com.nornetec.booga.services;

import com.nornetec.arielle.model.systeminfo.SystemInfo;

public class HiLoSystemInfo extends SystemInfo {
    private SystemInfo high;
    private SystemInfo low;

    public SystemInfo getHigh() {
        return high;
    }

    public SystemInfo getLow() {
        return low;
    }

    public void setHigh(SystemInfo high) {
        this.high = high;
    }

    public void setLow(SystemInfo low) {
        this.low = low;
    }

    public static class HiloCollector {
        long count;
        double sum;
        /**
         * These start at opposite extremes, so the first collected value becomes both highest and
         * lowest; with no items, the extremes are returned unchanged.
         */
        private double highestValue = -Double.MAX_VALUE;
        private double lowestValue = Double.MAX_VALUE;

        public void collect(Number number) {
            sum += number.doubleValue();
            highestValue = Math.max(highestValue, number.doubleValue());
            lowestValue = Math.min(lowestValue, number.doubleValue());
            count++;
        }

        public double getAverage() {
            // With no items the average is NaN, which getRoundedAverage turns into 0 through
            // Math.round; collecting 2 and 5 gives 3.5, rounded to 4.
            if (count == 0) return Double.NaN;
            return sum / count;
        }

        public long getRoundedAverage() {
            return Math.round(getAverage());
        }

        public long getCount() {
            return count;
        }

        public boolean hasItems() {
            return getCount() > 0;
        }

        public double getHighestValue() {
            return highestValue;
        }

        public double getLowestValue() {
            return lowestValue;
        }

        public long getRoundedHighestValue() {
            return Math.round(getHighestValue());
        }

        public long getRoundedLowestValue() {
            return Math.round(getLowestValue());
        }
    }

}
