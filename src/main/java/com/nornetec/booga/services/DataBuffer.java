/*
 * Collects records until a configured count is reached, then hands them to a DataProcessor that
 * reduces them to one value, and empties the buffer.
 */
package com.nornetec.booga.services;

import java.util.ArrayList;
import java.util.List;

public class DataBuffer<T> {
    final List<T> records = new ArrayList<T>();
    private final DataProcessor<T> processor;

    private int bufferSize;
    /**
     * Counts every record ever added; clear keeps it, and only reset zeroes it.
     */
    private long dataTotal;

    public DataBuffer(DataProcessor<T> processor) {
        reset();
        this.processor = processor;
    }

    public synchronized void record(T data) {
        dataTotal++;
        records.add(data);
    }

    /**
     * A buffer size of 0, the value after reset, means processing is never due.
     */
    public synchronized boolean isTimeToProcessRecords() {
        return bufferSize > 0 && records.size() >= bufferSize;
    }

    /**
     * filter receives the live list, which is cleared right after, so the processor must not keep
     * a reference to it.
     */
    public synchronized T processRecords() {
        T result = processor.filter(records);
        clear();
        return result;
    }

    public synchronized boolean isHavingData() {
        return records.size() > 0;
    }

    public synchronized void reset() {
        this.bufferSize = 0;
        this.dataTotal = 0;
        clear();
    }

    public synchronized void configure(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public synchronized void clear() {
        records.clear();
    }

    public synchronized long getDataTotal() {
        return dataTotal;
    }
}
