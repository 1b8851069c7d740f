package com.nornetec.arielle.monitoring.ui;

import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;

import java.util.ArrayList;
import java.util.List;

/**
 * What UiDataBuilder picks from monitoring data: the series (UiDataType), the workloads whose
 * samples count (all when empty), the events a kept stretch starts and ends with (all samples
 * when null), and whether the time between kept stretches is cut out of the time axis (gaps
 * longer than minContractTime seconds).
 */
public class UiDataParameters {
    public UiDataType<?> UiDataType;
    public List<WorkloadType> Workloads = new ArrayList<WorkloadType>();
    public BenchmarkEventType EventTypeKeepStart;
    public BenchmarkEventType EventTypeKeepEnd;
    public boolean contractSkippedTime;
    public double minContractTime;
}
