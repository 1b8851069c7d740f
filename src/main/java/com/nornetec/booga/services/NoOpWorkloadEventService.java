/*
 * Null-object implementation of IWorkloadEventService for callers that must hold a service.
 * Receive, record, flush and reset calls do nothing, and queries return neutral values: the
 * invalid SystemInfo, 0 event times and a null temp file. onStartBenchmark and configureDataBuffer
 * throw IllegalStateException.
 */
package com.nornetec.booga.services;

import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.Event;

import java.io.File;

/**
 * For those cases where one must call monitoringDataService
 */
public class NoOpWorkloadEventService implements IWorkloadEventService {

    /**
     * One shared instance, which works because the class keeps no state.
     */
    public static final IWorkloadEventService NO_OP_SERVICE = new NoOpWorkloadEventService();

    @Override
    public void receiveWorkloadEvent(String message) {

    }

    @Override
    public void receiveFpsEvent(String message) {

    }

    @Override
    public void receiveSystemInfoEvent(String message) {

    }

    @Override
    public void resetMaxDetectedPowerSourceType() {

    }

    @Override
    public void recordEvent(Event event) {

    }

    @Override
    public SystemInfo getLatestSystemInfo() {
        // This is the same invalid instance MonitoringDataService holds before its first reading.
        return SystemInfo.getInvalidInstance();
    }

    @Override
    public void onStartBenchmark() {
        // Starting a benchmark on this object fails loudly instead of silently doing nothing.
        throw new IllegalStateException("This mock object should never be initialized.");
    }

    @Override
    public void configureDataBuffer(int sampleRate) {
        throw new IllegalStateException("This mock object should never be initialized.");
    }

    @Override
    public void flushMonitoringData() {

    }

    @Override
    public long getFirstEventNanos(BenchmarkEventType componentName) {
        return 0;
    }

    @Override
    public long getLastEventNanos(BenchmarkEventType componentName) {
        return 0;
    }

    @Override
    public File getMonitoringDataTempCsvFile() {
        // Callers must handle null, since no temp file exists for this service.
        return null;
    }

}
