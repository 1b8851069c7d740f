/*
 * Holds three separate checks. The first is the ordering of first and last event times in
 * MonitoringDataService. The second is per-core frequency averaging in
 * SystemInfoDataProcessor.filter. The third is the export flag on the receivers
 * WorkloadEventService registers.
 */
package com.nornetec.booga.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.google.common.collect.ImmutableList;
import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.systeminfo.CpuData;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.Event;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(AppTestRunner.class)
public class MonitoringDataServiceTest {

  /** Of an event that came twice, the first time comes before the last. */
  @Test
  public void firstAndLastEventOfATypeKeepTheirOrder() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    MonitoringDataService service = new MonitoringDataService(context, new File(context.getFilesDir(), "1.csv"));
    // Two BEGIN events with indexes 0 and 1, slept 20 ms apart so that their nanosecond times
    // clearly differ.
    for (int i = 0; i < 2; i++) {
      service.recordEvent(new Event(BenchmarkEventType.BEGIN_WORKLOAD_WORK, WorkloadSetTypeEnum.PCMA_WRITING_V3,
          WorkloadType.PCMA_WRITING_V3, i, 0));
      Thread.sleep(20);
    }
    assertTrue(service.getFirstEventNanos(BenchmarkEventType.BEGIN_WORKLOAD_WORK)
        < service.getLastEventNanos(BenchmarkEventType.BEGIN_WORKLOAD_WORK));
  }

  /** A record of two cpus averages each core over both of them. */
  @Test
  public void eachCoreAveragesOverTheCpusOfARecord() {
    SystemInfo info = new SystemInfo();
    CpuData cpu = new CpuData();
    cpu.setCoreFrequenciesHz(new int[] {1000000});
    // The same CpuData appears twice, so the average of 1000000 and 1000000 stays 1000000, whereas
    // a sum would give 2000000.
    info.setCpus(ImmutableList.of(cpu, cpu));
    SystemInfo filtered = new SystemInfoDataProcessor().filter(Arrays.asList(info));
    assertArrayEquals(new int[] {1000000}, filtered.getCpus().get(0).getCoreFrequenciesHz());
  }

  /** The event service takes the monitoring broadcasts from this app alone. */
  @Test
  public void theEventServiceTakesBroadcastsFromThisAppAlone() {
    Robolectric.buildService(WorkloadEventService.class).create();
    int receivers = 0;
    for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
      // Receivers are counted when their first action starts with the app's package prefix.
      if (wrapper.getIntentFilter().getAction(0).startsWith("com.nornetec.")) {
        // Masking the flags checks that RECEIVER_NOT_EXPORTED is set, whatever other flags are
        // present.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, wrapper.flags & Context.RECEIVER_NOT_EXPORTED);
        receivers++;
      }
    }
    // Exactly three app receivers are expected.
    assertEquals(3, receivers);
  }
}
