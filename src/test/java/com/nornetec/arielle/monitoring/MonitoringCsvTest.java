package com.nornetec.arielle.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nornetec.arielle.csv.CsvReader;
import com.nornetec.arielle.csv.CsvWriter;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.keys.BatterySeriesKey;
import com.nornetec.arielle.monitoring.keys.CpuCoreSeriesKey;
import com.nornetec.arielle.monitoring.keys.UndefinedKey;
import com.nornetec.arielle.monitoring.keys.VariantSeriesKey;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MonitoringCsvTest {
  private static final SamplingInfo SAMPLING = new SamplingInfo(SamplingInfoTypeEnum.INTERVAL, 1000);

  /** Monitoring.csv as MonitoringDataService writes it reads back with the same series and events. */
  @Test
  public void monitoringDataReadsBackFromItsCsv() throws Exception {
    MonitoringDataManager manager = new MonitoringDataManager(new MonitoringData(), System.nanoTime());
    manager.addEvent(new Event(BenchmarkEventType.BEGIN_WORKLOAD_WORK, WorkloadSetTypeEnum.PCMA_WRITING_V3,
        WorkloadType.PCMA_WRITING_V3, 2, 0));
    int row = manager.beginNewSample();
    manager.addSample(row, new VariantSeriesKey(DataVariant.AVERAGE,
        new BatterySeriesKey(SAMPLING, DataSourceType.CPU_ID, VariableType.BATTERY_LEVEL)), "87");
    manager.addSample(row, new CpuCoreSeriesKey(SAMPLING, DataSourceType.CPU_ID,
        VariableType.PROCESSOR_CORE_CLOCK_FREQUENCY, 0, 3), "1800");
    manager.addEvent(new Event(BenchmarkEventType.END_WORKLOAD_WORK, WorkloadSetTypeEnum.PCMA_WRITING_V3,
        WorkloadType.PCMA_WRITING_V3, 2, 0));

    MonitoringData read = new CsvReader(new ByteArrayInputStream(CsvWriter.toBytes(manager.getMonitoringData())))
        .parseMonitoringData(Integer.MAX_VALUE);

    assertEquals(manager.getMonitoringData().getSeriesMap(), read.getSeriesMap());
    for (SeriesKey key : read.getSeriesKeys()) {
      assertTrue(key.getName(), !(key instanceof UndefinedKey));
    }
    assertTrue(new MonitoringDataManager(read, 0).getRunTimeNanosForLastEvent(BenchmarkEventType.END_WORKLOAD_WORK)
        >= new MonitoringDataManager(read, 0).getRunTimeNanosForFirstEvent(BenchmarkEventType.BEGIN_WORKLOAD_WORK));
  }
}
