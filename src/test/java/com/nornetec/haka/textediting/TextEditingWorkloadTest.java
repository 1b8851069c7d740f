/*
 * Runs the text editing workload from the same intent the run activity builds, with the Work V3
 * test data loaded and external storage mounted. The run helper then steps the main looper and
 * draws the window until the workload finishes. Its result comes back through the shared result
 * reader in WebTestWorkloadTest. One test checks that a full run reports the typed writing results
 * and consistent debug timings. The other points the workload at a content folder holding only one
 * picture and expects the decompression error.
 */
package com.nornetec.haka.textediting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.haka.webtest.WebTestWorkloadTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** In the start command's graphics mode (RunApp), with the host's native canvas. */
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AppTestRunner.class)
public class TextEditingWorkloadTest {

  /**
   * Runs before each test, so every test starts with the test data loaded and the storage state
   * set.
   */
  @Before
  public void device() {
    // the run has loaded the Work V3 test data at start (GypsumApplication.fullInitialize)
    TestDb.load(BenchmarkTestFamily.PCMA_WORK_V3);
    // Code that checks Environment.getExternalStorageState sees a mounted card instead of
    // Robolectric's default state.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  /** Runs the workload to its end, drawing the window as the display would. */
  private static TextEditingWorkload run(android.content.Intent intent) throws InterruptedException {
    // setup() drives the activity through create, start, resume and visible, so the workload
    // begins its tasks before the loop.
    TextEditingWorkload activity = Robolectric.buildActivity(TextEditingWorkload.class, intent).setup().get();
    // A full-size 1080 by 1920 ARGB bitmap gives the decor view a real target, so drawing each
    // pass does real rendering work.
    Canvas frame = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
    // Caps the run at 120 seconds of wall time, so a workload that never finishes fails the test
    // instead of hanging it.
    long deadline = System.currentTimeMillis() + 120_000;
    while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
      // Advances the main looper's clock by 100 ms and runs every task due by then, such as posted
      // steps and delayed callbacks.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      activity.getWindow().getDecorView().draw(frame);
      // The real-time pause gives work on other threads time to progress between looper passes.
      Thread.sleep(20);
    }
    // Reached after the deadline too, so an unfinished workload fails here rather than being
    // returned.
    assertTrue(activity.isFinishing());
    return activity;
  }

  @Test
  public void tasksGiveTheWritingResults() throws Exception {
    // Uses only the default settings, so the workload reads its own bundled content.
    TextEditingWorkload activity = run(WebTestWorkloadTest.workloadIntent(WorkloadType.PCMA_WRITING_V3, TextEditingWorkload.class));

    WorkloadResult result = WebTestWorkloadTest.result(activity);
    // The error message is the assertion message, so a failed run shows why it failed.
    assertEquals(result.getErrorMessage(), Status.OK, result.getStatus());
    // Items are keyed by name, and a repeated name keeps the last value.
    Map<String, Double> values = new HashMap<>();
    for (WorkloadResultItem item : result.getSecondaryResultItems()) {
      values.put(item.getName(), item.getDoubleValue());
    }
    for (String typed : new String[] {"PCMA_WRITING_LOAD", "PCMA_WRITING_COPY_PASTE", "PCMA_WRITING_INSERT_PICTURES",
        "PCMA_WRITING_SAVE", "PCMA_WRITING_PDF", "PCMA_WRITING_CRYPTOGRAPHY"}) {
      // The name is the message, so a failure shows which typed result is missing.
      assertTrue(typed, values.containsKey(typed));
    }
    // the combined results are the sums of the measured parts
    assertEquals(values.get("DbgPcmaSubWriting_load_first") + values.get("DbgPcmaSubWriting_decompress_first"),
        values.get("DbgPcmaSubWriting_load_first_comb"), 0);
    // A positive encryption time shows that the cryptography task actually ran.
    assertTrue(values.get("DbgPcmaSubWriting_encrypt_time") > 0);
  }

  @Test
  public void missingDocumentFailsTheDecompressTask() throws Exception {
    // the workload content comes from a DLC folder that lacks the documents
    File dlc = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dlc");
    // The folder is created under the app's cache directory and holds only the copied picture.
    dlc.mkdirs();
    try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("image_5.png");
         FileOutputStream out = new FileOutputStream(new File(dlc, "image_5.png"))) {
      // Copies the picture asset byte for byte into the folder, so the folder exists with content
      // but without any document.
      in.transferTo(out);
    }
    // The resource root names the cache directory as a file URI, and the DLC name names the "dlc"
    // folder inside it.
    TextEditingWorkload activity = run(WebTestWorkloadTest.workloadIntent(WorkloadType.PCMA_WRITING_V3,
        TextEditingWorkload.class,
        new ConcreteSetting(SettingType.WORKLOAD_RESOURCE_ROOT, "file:" + dlc.getParent()),
        new ConcreteSetting(SettingType.DLC_NAME, dlc.getName())));

    WorkloadResult result = WebTestWorkloadTest.result(activity);
    // The workload still returns RESULT_OK with a result, since result() asserts that first; the
    // failure is carried in the status.
    assertEquals(Status.ERROR, result.getStatus());
    assertEquals("Exception in decompression", result.getErrorMessage());
  }
}
