/*
 * Runs the data manipulation workload from a run intent and drives it on two clocks kept in step.
 * Rx's computation, IO and new-thread schedulers are redirected to one TestScheduler, which the
 * run loop advances in 16 ms steps together with the main looper. A pre-draw listener draws the
 * decor view into a bitmap at each traversal. One test checks the read and chart times of a full
 * run; the other points the settings at a DLC folder without data.xml and expects the workload to
 * fail.
 */
package com.nornetec.haka.datamanipulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.haka.webtest.WebTestWorkloadTest;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/**
 * The data manipulation workload, started with its settings XML as the run activity starts it.
 * Rx time runs on the test's clock along with the main looper, and the test draws the window at
 * each traversal (Robolectric itself draws no frames).
 */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class DataManipulationActivityTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Shared by the hooks and the run loop; nothing scheduled on it runs until advanceTimeBy is
   * called.
   */
  private final TestScheduler rxClock = new TestScheduler();

  @Before
  public void rxOnTestClock() {
    // Each hook ignores the scheduler it is given and returns the test clock.
    RxJavaHooks.setOnComputationScheduler(s -> rxClock);
    RxJavaHooks.setOnIOScheduler(s -> rxClock);
    RxJavaHooks.setOnNewThreadScheduler(s -> rxClock);
  }

  @After
  public void rxReset() {
    // Restores the default schedulers so the hooks do not carry over into other tests.
    RxJavaHooks.reset();
  }

  @Test
  public void readsEachDataFileRendersEachChartAndReportsTheTimes() {
    // Five minutes of simulated time, not wall time: the loop counts its own 16 ms steps.
    WorkloadResult result = run(TimeUnit.MINUTES.toMillis(5));

    assertEquals(result.getErrorMessage(), Status.OK, result.getStatus());
    Map<String, Double> values = new HashMap<>();
    for (WorkloadResultItem item : result.getSecondaryResultItems()) {
      values.put(item.getName(), item.getDoubleValue());
    }
    for (String name : new String[] {"PCMA_DATA_MANIPULATION_READ_CSV", "PCMA_DATA_MANIPULATION_READ_XML",
        "PCMA_DATA_MANIPULATION_READ_JSON", "PCMA_DATA_MANIPULATION_READ_PROTO",
        "PCMA_DATA_MANIPULATION_LINE_CHART", "PCMA_DATA_MANIPULATION_BAR_CHART", "PCMA_DATA_MANIPULATION_PIE_CHART",
        "PCMA_DATA_MANIPULATION_REALTIME_CHART", "PCMA_DATA_MANIPULATION_MULTI_CHART"}) {
      // containsKey is checked first, so a missing item fails with the value map in the message
      // instead of throwing on unboxing.
      assertTrue(name + " in " + values, values.containsKey(name) && values.get(name) > 0);
    }
  }

  @Test
  public void aMissingDataFileFailsTheWorkload() throws Exception {
    // The data files come from the DLC folder the settings name, here one without data.xml.
    File root = tmp.getRoot();
    // The folder's name becomes the DLC name and the temporary root becomes the resource root in
    // the settings below.
    File dlc = tmp.newFolder("datamanipulation");
    // Three of the four data files are copied; data.xml is left out.
    for (String name : new String[] {"data.csv", "data.json", "data_proto.bin"}) {
      try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
        Files.copy(in, new File(dlc, name).toPath());
      }
    }
    // Bounds the run to ten seconds of simulated time.
    WorkloadResult result = run(TimeUnit.SECONDS.toMillis(10),
        new ConcreteSetting(SettingType.WORKLOAD_RESOURCE_ROOT, root.toURI().toString()),
        new ConcreteSetting(SettingType.DLC_NAME, dlc.getName()));

    assertEquals(Status.ERROR, result.getStatus());
    assertEquals("Error during data loading", result.getErrorMessage());
  }

  private WorkloadResult run(long maxMillis, ConcreteSetting... settings) {
    Activity activity = Robolectric.buildActivity(DataManipulationActivity.class, WebTestWorkloadTest.workloadIntent(
        WorkloadType.PCMA_DATA_MANIPULATION_V3, DataManipulationActivity.class, settings)).setup().get();

    // The screen: draws the window at each traversal, as the display would
    View window = activity.getWindow().getDecorView();
    // Sized to the decor view as setup laid it out.
    Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
    window.getViewTreeObserver().addOnPreDrawListener(() -> {
      window.draw(screen);
      // Returning true lets the real draw go ahead.
      return true;
    });
    // Schedules a traversal, so the listener fires during an early loop pass.
    window.requestLayout();
    // Rx time and the looper advance by the same 16 ms each pass, so timers on either side fire in
    // step. For example, five minutes allows at most 18750 passes, and the loop stops early once
    // the activity is finishing.
    for (long t = 0; !activity.isFinishing() && t < maxMillis; t += 16) {
      rxClock.advanceTimeBy(16, TimeUnit.MILLISECONDS);
      shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
    }

    return WebTestWorkloadTest.result(activity);
  }
}
