/*
 * Runs the benchmark-run state machine in-process. createRun builds a BenchmarkRunState for one
 * PCMA test family and puts first in the chain an FSM whose start-workload step only records the
 * workload and marks it started. It then sends the activity-resume event. runWorkload pumps
 * polling-timer events until a workload has started and then hands back a canned result. One test
 * drives a full Work 3.0 run, scores it and checks the stored zip. The other checks that a battery
 * run waits for charge and then loops until the stop level.
 */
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
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.types.InfoItemType;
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

import org.robolectric.RuntimeEnvironment;
import android.content.Context;

import com.google.common.collect.ImmutableList;
import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.booga.services.BenchmarkResultStorageUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Drives the FSM as BaseBenchmarkRunActivity does: its Android part starts each workload, the
 * workload's result comes back as WORKLOAD_RESULT_ADDED, polling timers fire in the wait states.
 */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class BmRunFsmTest {
  /**
   * Every event the driver builds refers to this object, so changing the battery level or power
   * source here is what the FSM sees on its next event.
   */
  private final SystemInfo systemInfo = new SystemInfo();
  /**
   * Every workload the first FSM in the chain was asked to start, in order; the battery test
   * counts these.
   */
  private final List<Workload> started = new ArrayList<>();
  private BenchmarkRunState state;
  private BmRunFsmDriver driver;

  /**
   * Must be called once per test before runWorkload; it sets state and driver. battery is handed
   * to BatteryTestHelper along with the begin and end charge result types.
   */
  private void createRun(BenchmarkTestFamily family, boolean battery) {
    // The test database is loaded before any test or result type is looked up by family or
    // constant name.
    TestDb.load(BenchmarkTestFamily.PCMA_TESTS);
    ClasspathBenchmarkTestDefRepository repository = new ClasspathBenchmarkTestDefRepository(getClass());
    state = new BenchmarkRunState(Product.PCM_ANDROID, new Version("3.0"), new BenchmarkTestInfoItem(
        new BenchmarkTestVersion(TestDb.getTest(family, Preset.DEFAULT), new Version("3.0")), TestRunType.EXPLICIT));
    BenchmarkRunStateBuilder.addDefaultWorkloadSets(state, repository, true);
    state.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.APPLICATION_VERSION, "3.0.4061"));
    BenchmarkRunStateBuilder.complementBenchmarkRunState(state, repository, true, 4, "/sdcard/work");
    BenchmarkRunStateBuilder.addUuidsToBenchmarkRunState(state);
    BatteryTestHelper helper = new BatteryTestHelper(state, battery, AllResultTypes.PCMA_BATTERY_CHARGE_AT_BEGIN,
        AllResultTypes.PCMA_BATTERY_CHARGE_AT_END);
    List<BmRunFsm> fsms = FsmConfigUtil.getConfiguredFsmChain(state, helper);
    // Placed at index 0 of the chain, it plays the Android part that the class comment describes:
    // it records the workload and moves straight to WORKLOAD_STARTED.
    fsms.add(0, new AbstractBmRunFsm() {
      @Override
      protected BmRunExecutionState stateStartWorkload(BmRunFsmEvent event) {
        started.add(event.getCurrentWorkload());
        return event.getExecutionState().stateTransition(BmRunExecutionFsmState.WORKLOAD_STARTED);
      }
    });
    // The factory builds each event from the same state and systemInfo, stamped with
    // System.nanoTime() when it is created.
    driver = new BmRunFsmDriver(state, BmRunFsmConstants.ANDROID_ALLOWED_TRANSITIONS, new ChainedFsm(fsms),
        type -> new BmRunFsmEvent(type, state, systemInfo, true, true, System.nanoTime()));
    // Resume is the first event sent, as the activity would send it on showing.
    driver.processEvent(BmRunFsmEventType.BM_RUN_ACTIVITY_RESUME);
  }

  /** Fires polling timers until a workload is started, then feeds its result back. */
  private void runWorkload(WorkloadResult result) {
    // This loop has no limit, so the FSM must be somewhere timers lead to a workload start; the
    // battery test raises the level before its loop for this reason.
    while (state.getBmRunExecutionState().getFsmState() != BmRunExecutionFsmState.WORKLOAD_STARTED) {
      driver.processEvent(BmRunFsmEventType.POLLING_TIMER_FIRED);
    }
    // The result is put into the state before the event is sent, in the order the class comment
    // gives: the result comes back, then WORKLOAD_RESULT_ADDED.
    state.integrateCurrentWorkloadResult(result);
    driver.processEvent(BmRunFsmEventType.WORKLOAD_RESULT_ADDED);
  }

  /**
   * An OK result whose primary item is PCMA_WRITING_LOAD at 150.0; the battery test returns it for
   * every workload, whichever one started.
   */
  private static WorkloadResult ok() {
    WorkloadResult result = new WorkloadResult(0, Status.OK);
    result.setPrimaryResultItem(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WRITING_LOAD, 150.0));
    return result;
  }

  /** What each Work 3.0 workload reports: frame rates at 60 fps, times at 100 ms. */
  private static final ImmutableList<ImmutableList<String>> WORK_V3_RESULTS = ImmutableList.of(
      ImmutableList.of("PCMA_WEB_FROSTYPIN_ITEM_SCROLL_FRAMERATE", "PCMA_WEB_FROSTYPIN_OPEN_ITEM_FRAMERATE",
          "PCMA_WEB_FROSTYPIN_ADD_ANIMATION_FRAMERATE", "PCMA_WEB_FROSTYPIN_RENDER_ITEMS_TIME",
          "PCMA_WEB_FROSTYPIN_OPEN_SEARCH_TIME", "PCMA_WEB_FROSTYPIN_WRITE_SEARCH_TIME", "PCMA_WEB_FROSTYPIN_ADD_ITEM_TIME"),
      ImmutableList.of("PCMA_VIDEO_EDITING_GL_30FPS", "PCMA_VIDEO_EDITING_GL_60FPS", "PCMA_VIDEO_EDITING_DECODING_30FPS",
          "PCMA_VIDEO_EDITING_DECODING_60FPS", "PCMA_VIDEO_EDITING_SAVING"),
      ImmutableList.of("PCMA_WRITING_LOAD", "PCMA_WRITING_COPY_PASTE", "PCMA_WRITING_INSERT_PICTURES", "PCMA_WRITING_SAVE"),
      ImmutableList.of("PCMA_PHOTO_EDITING_LOAD", "PCMA_PHOTO_EDITING_SAVE"),
      ImmutableList.of("PCMA_DATA_MANIPULATION_LINE_CHART", "PCMA_DATA_MANIPULATION_BAR_CHART",
          "PCMA_DATA_MANIPULATION_PIE_CHART", "PCMA_DATA_MANIPULATION_REALTIME_CHART", "PCMA_DATA_MANIPULATION_MULTI_CHART"));

  /** A finished Work run is scored and stored as BaseBenchmarkRunActivity does at its end. */
  @Test
  public void finishedWorkRunEndsInAResultZipWithItsScores() throws Exception {
    createRun(BenchmarkTestFamily.PCMA_WORK_V3, false);
    // runWorkload hands out these lists in this order, one per started workload, without checking
    // which workload actually started.
    for (ImmutableList<String> names : WORK_V3_RESULTS) {
      WorkloadResult result = new WorkloadResult(0, Status.OK);
      for (String name : names) {
        // Times, saving, writing and photo items get 100.0 and all others 60.0; for example,
        // PCMA_WRITING_COPY_PASTE gets 100.0 and PCMA_VIDEO_EDITING_GL_30FPS gets 60.0.
        result.addSecondaryResultItem(new TypedWorkloadResultItem(TestDb.getResultTypeByJavaConstantName(name),
            name.endsWith("_TIME") || name.endsWith("SAVING") || name.startsWith("PCMA_WRITING")
                || name.startsWith("PCMA_PHOTO") ? 100.0 : 60.0));
      }
      runWorkload(result);
    }
    // The score formulas for PCM_ANDROID 3.0 and the run's explicit test are applied to the state,
    // so that its results include the overall score looked for below.
    new ClasspathBenchmarkTestDefRepository().findScoreFormulas(new BenchmarkTestKey(Product.PCM_ANDROID,
        new Version("3.0"), state.findFirstExplicitBenchmarkTestInfoitem().getTestAndPresetType())).applyFormulas(state, null);
    Context context = RuntimeEnvironment.getApplication();
    File zip = new File(context.getFilesDir(), "result.zip");
    // This setting tells createResultFile where to write, and the assert checks that it returns
    // that same file.
    state.setSetting(new ConcreteSetting(SettingType.WRITE_BENCHMARK_RUN_XML_PATH, zip.getAbsolutePath()));

    assertEquals(zip.getCanonicalFile(), BenchmarkResultStorageUtil.createResultFile(context, state, null, systemInfo));
    BenchmarkRunState read = BenchmarkResultStorageUtil.readBenchmarkRunState(zip);
    BenchmarkResult score = null;
    // Keeps the last result named PCMA_WORK_V3_SCORE; if there is none, score stays null and the
    // next assert throws a NullPointerException.
    for (BenchmarkResult result : read.getResults()) {
      if (result.getResultType().getJavaConstantName().equals("PCMA_WORK_V3_SCORE")) {
        score = result;
      }
    }
    assertTrue(score.getValue() > 0);
    // Reading the zip back gives as many results as the state held.
    assertEquals(state.getResults().size(), read.getResults().size());
    try (ZipFile zipFile = new ZipFile(zip)) {
      // Result.xml is read from the zip entry as UTF-8.
      String resultXml = new String(zipFile.getInputStream(zipFile.getEntry("Result.xml")).readAllBytes(),
          StandardCharsets.UTF_8);
      // Scores are written as the UI shows them, grouped by threes with a space.
      assertTrue(resultXml, resultXml.replace(" ", "").contains("<pcma_work_v3_score>" + score.getValue() + "<"));
    }
  }

  private BmRunExecutionFsmState fsmState() {
    return state.getBmRunExecutionState().getFsmState();
  }

  @Test
  public void batteryRunRepeatsTheWorkloadsUntilTheStopLevel() {
    // Starts at 60 on battery power, which the first timer shows to be too low: the FSM waits in
    // WAIT_NOT_ENOUGH_BATTERY.
    systemInfo.getBattery().setLevel(60);
    systemInfo.getPowerSource().setType(PowerSourceType.BATTERY);
    createRun(BenchmarkTestFamily.PCMA_WORK_V3_BATTERY, true);
    driver.processEvent(BmRunFsmEventType.POLLING_TIMER_FIRED);
    assertEquals(BmRunExecutionFsmState.WAIT_NOT_ENOUGH_BATTERY, fsmState());

    // At 90 the wait can end; runWorkload keeps firing timers until a workload starts.
    systemInfo.getBattery().setLevel(90);
    while (fsmState() != BmRunExecutionFsmState.BENCHMARK_COMPLETED) {
      runWorkload(ok());
      // The 3 points are taken after a result is in, so the FSM sees the new level only on its
      // next event.
      systemInfo.getBattery().setLevel(systemInfo.getBattery().getLevel() - 3);
    }
    // 90 drops 3 a workload; the pass that ends at or below 20 is the last: 5 passes, 25 workloads.
    assertEquals(25, started.size());
    // Five passes give a looping counter of 4.
    assertEquals(4, state.getBmRunExecutionState().getLoopingCounter());
    List<BenchmarkResult> results = state.getResults();
    assertEquals(AllResultTypes.PCMA_BATTERY_CHARGE_AT_BEGIN, results.get(0).getResultType());
    // The begin charge is 90, the level when the workloads started, not the 60 the run waited at.
    assertEquals(90, results.get(0).getValue());
    // The end charge is taken when the last result arrives, before the loop takes its 3 points: 90
    // − 24 × 3 = 18.
    assertEquals(18, results.get(1).getValue());
  }
}
