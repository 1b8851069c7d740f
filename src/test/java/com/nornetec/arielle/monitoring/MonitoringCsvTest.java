/*
 * Round-trips monitoring data through CsvWriter and CsvReader and checks that series, key types
 * and event times come back intact. It also checks quote removal for a single cell. A third test
 * merges per-workload CSV files from a folder into one Monitoring.csv and checks that the run-time
 * series keeps rising across files, including past an empty one. writeRunTimes builds files that
 * hold only the run-time series.
 */
package com.nornetec.arielle.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nornetec.arielle.csv.CsvReader;
import com.nornetec.arielle.csv.CsvWriter;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.keys.BatterySeriesKey;
import com.nornetec.arielle.monitoring.keys.CpuCoreSeriesKey;
import com.nornetec.arielle.monitoring.keys.RunTimeSeriesKey;
import com.nornetec.arielle.monitoring.keys.UndefinedKey;
import com.nornetec.arielle.monitoring.keys.VariantSeriesKey;
import com.nornetec.arielle.util.MonitoringDataUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MonitoringCsvTest {
  /**
   * Shared by both series keys in the round-trip test.
   */
  private static final SamplingInfo SAMPLING = new SamplingInfo(SamplingInfoTypeEnum.INTERVAL, 1000);

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Monitoring.csv as MonitoringDataService writes it reads back with the same series and events. */
  @Test
  public void monitoringDataReadsBackFromItsCsv() throws Exception {
    // The current nanoTime is the base from which event run times are measured.
    MonitoringDataManager manager = new MonitoringDataManager(new MonitoringData(), System.nanoTime());
    manager.addEvent(new Event(BenchmarkEventType.BEGIN_WORKLOAD_WORK, WorkloadSetTypeEnum.PCMA_WRITING_V3,
        WorkloadType.PCMA_WRITING_V3, 2, 0));
    // beginNewSample returns the row index that both addSample calls fill, so the two series share
    // one sample row.
    int row = manager.beginNewSample();
    manager.addSample(row, new VariantSeriesKey(DataVariant.AVERAGE,
        new BatterySeriesKey(SAMPLING, DataSourceType.CPU_ID, VariableType.BATTERY_LEVEL)), "87");
    manager.addSample(row, new CpuCoreSeriesKey(SAMPLING, DataSourceType.CPU_ID,
        VariableType.PROCESSOR_CORE_CLOCK_FREQUENCY, 0, 3), "1800");
    manager.addEvent(new Event(BenchmarkEventType.END_WORKLOAD_WORK, WorkloadSetTypeEnum.PCMA_WRITING_V3,
        WorkloadType.PCMA_WRITING_V3, 2, 0));

    // The data goes to bytes and is parsed straight back in memory, without a file.
    MonitoringData read = new CsvReader(new ByteArrayInputStream(CsvWriter.toBytes(manager.getMonitoringData())))
        .parseMonitoringData(Integer.MAX_VALUE);

    assertEquals(manager.getMonitoringData().getSeriesMap(), read.getSeriesMap());
    for (SeriesKey key : read.getSeriesKeys()) {
      // A name the reader could not map back to a known key type would come back as UndefinedKey,
      // so every written key must be recognised.
      assertTrue(key.getName(), !(key instanceof UndefinedKey));
    }
    // Base 0 is enough here because only the order of the two events is compared: the last END
    // must not precede the first BEGIN.
    assertTrue(new MonitoringDataManager(read, 0).getRunTimeNanosForLastEvent(BenchmarkEventType.END_WORKLOAD_WORK)
        >= new MonitoringDataManager(read, 0).getRunTimeNanosForFirstEvent(BenchmarkEventType.BEGIN_WORKLOAD_WORK));
  }

  /** A quote at the end of a cell reads back as written. */
  @Test
  public void aClosingQuoteInACellReadsBack() {
    // Each literal quote is doubled inside the quoted cell, so the cell ends in three quotes: one
    // escaped pair and the closing quote.
    assertEquals("say \"hi\"", CsvReader.removeQuotes("\"say \"\"hi\"\"\"", 0));
  }

  /** The workloads' monitoring files merge into one timeline that goes on past a file without samples. */
  @Test
  public void mergedMonitoringFilesKeepTheTimelineGoingForward() throws Exception {
    File folder = tmp.newFolder("monitoring");
    // Trace: file 1 gives 0.5 and 1.0, file 2 is empty and adds nothing, and file 3's 0.25 is
    // shifted by the last time so far, giving 1.25.
    writeRunTimes(new File(folder, "1.csv"), "0.5", "1.0");
    new File(folder, "2.csv").createNewFile();
    writeRunTimes(new File(folder, "3.csv"), "0.25");
    File merged = tmp.newFile("Monitoring.csv");

    new MonitoringDataUtil().collectMonitoringData(folder, merged);

    MonitoringData read = new CsvReader(new FileInputStream(merged)).parseMonitoringData(Integer.MAX_VALUE);
    assertEquals(Arrays.asList("0.5", "1.0", "1.25"), read.getSeriesMap().get(RunTimeSeriesKey.INSTANCE).getSamples());
  }

  /**
   * Each time goes into its own row, indexed from 0, of the run-time series only.
   */
  private static void writeRunTimes(File file, String... times) throws Exception {
    MonitoringData data = new MonitoringData();
    for (int i = 0; i < times.length; i++) {
      data.addSample(i, RunTimeSeriesKey.INSTANCE, times[i]);
    }
    Files.write(file.toPath(), CsvWriter.toBytes(data));
  }
}
