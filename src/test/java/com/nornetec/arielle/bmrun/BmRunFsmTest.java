package com.nornetec.arielle.bmrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.nornetec.arielle.model.BmRunExecutionState;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.systeminfo.PowerSourceType;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.AllResultTypes;
import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.util.BenchmarkRunStateBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Drives the FSM as BaseBenchmarkRunActivity does: its Android part starts each workload, the
 * workload's result comes back as WORKLOAD_RESULT_ADDED, polling timers fire in the wait states.
 */
public class BmRunFsmTest {
  private final SystemInfo systemInfo = new SystemInfo();
  private final List<Workload> started = new ArrayList<>();
  private BenchmarkRunState state;
  private BmRunFsmDriver driver;

  private void createRun(BenchmarkTestFamily family, boolean battery) {
    TestDb.load(BenchmarkTestFamily.PCMA_TESTS);
    ClasspathBenchmarkTestDefRepository repository = new ClasspathBenchmarkTestDefRepository(getClass());
    state = new BenchmarkRunState(Product.PCM_ANDROID, new Version("3.0"), new BenchmarkTestInfoItem(
        new BenchmarkTestVersion(TestDb.getTest(family, Preset.DEFAULT), new Version("3.0")), TestRunType.EXPLICIT));
    BenchmarkRunStateBuilder.addDefaultWorkloadSets(state, repository, true);
    BenchmarkRunStateBuilder.complementBenchmarkRunState(state, repository, true, 4, "/sdcard/work");
    BatteryTestHelper helper = new BatteryTestHelper(state, battery, AllResultTypes.PCMA_BATTERY_CHARGE_AT_BEGIN,
        AllResultTypes.PCMA_BATTERY_CHARGE_AT_END);
    List<BmRunFsm> fsms = FsmConfigUtil.getConfiguredFsmChain(state, helper);
    fsms.add(0, new AbstractBmRunFsm() {
      @Override
      protected BmRunExecutionState stateStartWorkload(BmRunFsmEvent event) {
        started.add(event.getCurrentWorkload());
        return event.getExecutionState().stateTransition(BmRunExecutionFsmState.WORKLOAD_STARTED);
      }
    });
    driver = new BmRunFsmDriver(state, BmRunFsmConstants.ANDROID_ALLOWED_TRANSITIONS, new ChainedFsm(fsms),
        type -> new BmRunFsmEvent(type, state, systemInfo, true, true, System.nanoTime()));
    driver.processEvent(BmRunFsmEventType.BM_RUN_ACTIVITY_RESUME);
  }

  /** Fires polling timers until a workload is started, then feeds its result back. */
  private void runWorkload(WorkloadResult result) {
    while (state.getBmRunExecutionState().getFsmState() != BmRunExecutionFsmState.WORKLOAD_STARTED) {
      driver.processEvent(BmRunFsmEventType.POLLING_TIMER_FIRED);
    }
    state.integrateCurrentWorkloadResult(result);
    driver.processEvent(BmRunFsmEventType.WORKLOAD_RESULT_ADDED);
  }

  private static WorkloadResult ok() {
    WorkloadResult result = new WorkloadResult(0, Status.OK);
    result.setPrimaryResultItem(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WRITING_LOAD, 150.0));
    return result;
  }

  private BmRunExecutionFsmState fsmState() {
    return state.getBmRunExecutionState().getFsmState();
  }

  @Test
  public void workRunWalksItsWorkloadsInOrderAndCompletes() {
    createRun(BenchmarkTestFamily.PCMA_WORK_V3, false);
    for (int i = 0; i < 5; i++) {
      runWorkload(ok());
    }
    assertEquals(state.getAllWorkloads(), started);
    assertEquals(BmRunExecutionFsmState.BENCHMARK_COMPLETED, fsmState());
    assertTrue(state.getRunErrors().isEmpty());
  }

  @Test
  public void workloadErrorEndsTheRunWithItsStatus() {
    createRun(BenchmarkTestFamily.PCMA_WORK_V3, false);
    runWorkload(ok());
    runWorkload(new WorkloadResult(0, Status.ERROR_WORKLOAD_RETURN_DATA, "no data"));
    assertEquals(BmRunExecutionFsmState.BENCHMARK_COMPLETED, fsmState());
    assertEquals(2, started.size());
    assertEquals(Status.ERROR_WORKLOAD_RETURN_DATA, state.findSingleError().getStatus());
    assertEquals("no data", state.findSingleError().getMessage());
  }

  @Test
  public void batteryRunRepeatsTheWorkloadsUntilTheStopLevel() {
    systemInfo.getBattery().setLevel(60);
    systemInfo.getPowerSource().setType(PowerSourceType.BATTERY);
    createRun(BenchmarkTestFamily.PCMA_WORK_V3_BATTERY, true);
    driver.processEvent(BmRunFsmEventType.POLLING_TIMER_FIRED);
    assertEquals(BmRunExecutionFsmState.WAIT_NOT_ENOUGH_BATTERY, fsmState());

    systemInfo.getBattery().setLevel(90);
    while (fsmState() != BmRunExecutionFsmState.BENCHMARK_COMPLETED) {
      runWorkload(ok());
      systemInfo.getBattery().setLevel(systemInfo.getBattery().getLevel() - 3);
    }
    // 90 drops 3 a workload; the pass that ends at or below 20 is the last: 5 passes, 25 workloads.
    assertEquals(25, started.size());
    assertEquals(4, state.getBmRunExecutionState().getLoopingCounter());
    List<BenchmarkResult> results = state.getResults();
    assertEquals(AllResultTypes.PCMA_BATTERY_CHARGE_AT_BEGIN, results.get(0).getResultType());
    assertEquals(90, results.get(0).getValue());
    assertEquals(18, results.get(1).getValue());
  }
}
