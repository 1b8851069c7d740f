package com.nornetec.gypsum.textediting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.gypsum.webtest.WebTestActivityLauncherTest;
import com.nornetec.haka.webtest.WebTestWorkloadTest;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * gypsum's writing workload, as its launcher runs it, and the launcher's score of its result
 * (BaseBenchmarkRunActivity, which hands the result on, does not compile yet).
 */
@Config(application = Application.class)
@RunWith(AppTestRunner.class)
public class TextEditingActivityLauncherTest {

  @Before
  public void device() {
    TestDb.load(BenchmarkTestFamily.PCMA_WORK);
    TestDb.load(BenchmarkTestFamily.PCMA_WORK_V3);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  @Test
  public void tasksGiveTheWritingTimesAndScore() throws Exception {
    TextEditingWorkload activity = Robolectric.buildActivity(TextEditingWorkload.class,
        WebTestWorkloadTest.workloadIntent(WorkloadType.PCMA_WRITING_V3, TextEditingWorkload.class)).setup().get();
    // the display: draws the window while the tasks run
    Canvas frame = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
    long deadline = System.currentTimeMillis() + 120_000;
    while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      activity.getWindow().getDecorView().draw(frame);
      Thread.sleep(20);
    }
    assertTrue(activity.isFinishing());

    WorkloadResult result = WebTestWorkloadTest.result(activity);
    assertEquals(result.getErrorMessage(), Status.OK, result.getStatus());
    Map<String, Double> values = new HashMap<>();
    for (WorkloadResultItem item : result.getSecondaryResultItems()) {
      values.put(item.getName(), item.getDoubleValue());
    }
    for (String typed : new String[] {"PCMA_WRITING_LOAD", "PCMA_WRITING_COPY_PASTE", "PCMA_WRITING_CUT_PASTE",
        "PCMA_WRITING_INSERT_PICTURES", "PCMA_WRITING_SAVE"}) {
      assertTrue(typed + " in " + values, values.get(typed) > 0);
    }
    Map<String, Integer> scores = WebTestActivityLauncherTest.launcherScores(WorkloadType.PCMA_WRITING_V3, result,
        "/productdb/pcma/1.2/writing.fmscore");
    System.out.println("writing launcher scores: " + scores);
    assertTrue(scores.toString(), scores.get("PCMA_WRITING_SCORE") > 0);
  }
}
