package com.nornetec.haka.datamanipulation;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.util.BenchmarkRunUtil;
import com.nornetec.arielle.util.XmlUtil;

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

  private final TestScheduler rxClock = new TestScheduler();

  @Before
  public void rxOnTestClock() {
    RxJavaHooks.setOnComputationScheduler(s -> rxClock);
    RxJavaHooks.setOnIOScheduler(s -> rxClock);
    RxJavaHooks.setOnNewThreadScheduler(s -> rxClock);
  }

  @After
  public void rxReset() {
    RxJavaHooks.reset();
  }

  @Test
  public void readsEachDataFileRendersEachChartAndReportsTheTimes() {
    WorkloadResult result = run(workload(), TimeUnit.MINUTES.toMillis(5));

    assertEquals(result.getErrorMessage(), Status.OK, result.getStatus());
    Map<String, Double> values = new HashMap<>();
    for (WorkloadResultItem item : result.getSecondaryResultItems()) {
      values.put(item.getName(), item.getDoubleValue());
    }
    for (String name : new String[] {"PCMA_DATA_MANIPULATION_READ_CSV", "PCMA_DATA_MANIPULATION_READ_XML",
        "PCMA_DATA_MANIPULATION_READ_JSON", "PCMA_DATA_MANIPULATION_READ_PROTO",
        "PCMA_DATA_MANIPULATION_LINE_CHART", "PCMA_DATA_MANIPULATION_BAR_CHART", "PCMA_DATA_MANIPULATION_PIE_CHART",
        "PCMA_DATA_MANIPULATION_REALTIME_CHART", "PCMA_DATA_MANIPULATION_MULTI_CHART"}) {
      assertTrue(name + " in " + values, values.containsKey(name) && values.get(name) > 0);
    }
  }

  @Test
  public void aMissingDataFileFailsTheWorkload() throws Exception {
    // The data files come from the DLC folder the settings name, here one without data.xml.
    File root = tmp.getRoot();
    File dlc = tmp.newFolder("datamanipulation");
    for (String name : new String[] {"data.csv", "data.json", "data_proto.bin"}) {
      try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
        Files.copy(in, new File(dlc, name).toPath());
      }
    }
    Workload workload = workload();
    workload.setSetting(new ConcreteSetting(SettingType.WORKLOAD_RESOURCE_ROOT, root.toURI().toString()));
    workload.setSetting(new ConcreteSetting(SettingType.DLC_NAME, dlc.getName()));

    WorkloadResult result = run(workload, TimeUnit.SECONDS.toMillis(10));

    assertEquals(Status.ERROR, result.getStatus());
    assertEquals("Error during data loading", result.getErrorMessage());
  }

  /** The settings BenchmarkRunStateBuilder and BaseBenchmarkRunActivity give the workload. */
  private Workload workload() {
    WorkloadSet set = new WorkloadSet(WorkloadSetTypeEnum.PCMA_DATA_MANIPULATION_V3, null);
    Workload workload = new Workload(WorkloadType.PCMA_DATA_MANIPULATION_V3, set);
    workload.setSetting(new ConcreteSetting(SettingType.WORKLOAD_NAME, workload.getType().getName()));
    workload.setSetting(new ConcreteSetting(SettingType.SET_NAME, set.getType().getName()));
    workload.setSetting(new ConcreteSetting(SettingType.WORKLOAD_PROGRESS_START, 0));
    workload.setSetting(new ConcreteSetting(SettingType.WORKLOAD_PROGRESS_END, 100));
    return workload;
  }

  private WorkloadResult run(Workload workload, long maxMillis) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataManipulationActivity.class);
    // as BenchmarkUtil.storeWorkloadToIntent puts it
    intent.putExtra("com.nornetec.android.SettingsXml", BenchmarkRunUtil.SERIALIZER.serializeSettings(workload.getSettings()));
    Activity activity = Robolectric.buildActivity(DataManipulationActivity.class, intent).setup().get();

    // The screen: draws the window at each traversal, as the display would
    View window = activity.getWindow().getDecorView();
    Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
    window.getViewTreeObserver().addOnPreDrawListener(() -> {
      window.draw(screen);
      return true;
    });
    window.requestLayout();
    for (long t = 0; !activity.isFinishing() && t < maxMillis; t += 16) {
      rxClock.advanceTimeBy(16, TimeUnit.MILLISECONDS);
      shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
    }

    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    byte[] xml = shadowOf(activity).getResultIntent().getByteArrayExtra("com.nornetec.android.WorkloadResultXml");
    return BenchmarkRunUtil.SERIALIZER.deserializeWorkloadResult(new String(XmlUtil.unpack(xml), UTF_8));
  }
}
