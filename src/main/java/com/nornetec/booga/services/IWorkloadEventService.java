package com.nornetec.booga.services;

import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.Event;

import java.io.File;

/**
 * Collects the monitoring data of a run: workload events, frame rates and system information,
 * written to a temporary CSV file.
 */
public interface IWorkloadEventService {

    void receiveWorkloadEvent(String message);

    void receiveFpsEvent(String message);

    void receiveSystemInfoEvent(String message);

    void recordEvent(Event event);

    void resetMaxDetectedPowerSourceType();

    void onStartBenchmark();

    void configureDataBuffer(int sampleRate);

    void flushMonitoringData();

    SystemInfo getLatestSystemInfo();

    long getFirstEventNanos(BenchmarkEventType type);

    long getLastEventNanos(BenchmarkEventType type);

    File getMonitoringDataTempCsvFile();
}
