/*
 * Starts the writing launcher through LauncherRun with two document archives and an image, then
 * lets the workload activity run its tasks while the test stands in for the display. Finally it
 * reads the run's task times and score.
 */
package com.nornetec.gypsum.textediting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.gypsum.LauncherRun;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

/** The writing launcher, started by its intent, runs gypsum's writing workload and scores its result. */
@RunWith(AppTestRunner.class)
public class TextEditingActivityLauncherTest {

  @Test
  public void tasksGiveTheWritingTimesAndScore() throws Exception {
    // Set before the launcher starts, so the run sees mounted external storage.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    LauncherRun run = LauncherRun.start(TextEditingActivityLauncher.class, WorkloadSetTypeEnum.PCMA_WRITING,
        "source_document.zip", "destination_document.zip", "image_5.png");
    TextEditingWorkload activity = run.workload(TextEditingWorkload.class).setup().get();
    // the display: draws the window while the tasks run
    Canvas frame = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
    // Wall-clock bound: if the workload never finishes, the loop stops after two minutes and the
    // assertion below fails.
    long deadline = System.currentTimeMillis() + 120_000;
    while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
      // Each pass moves the looper clock 100 ms ahead, draws the window as a frame would, and
      // sleeps 20 ms of real time so work on other threads can progress.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      activity.getWindow().getDecorView().draw(frame);
      Thread.sleep(20);
    }
    assertTrue(activity.isFinishing());

    BenchmarkRunState runState = run.finish(activity);
    Map<String, Double> values = LauncherRun.values(runState);
    for (String typed : new String[] {"PCMA_WRITING_LOAD", "PCMA_WRITING_COPY_PASTE", "PCMA_WRITING_CUT_PASTE",
        "PCMA_WRITING_INSERT_PICTURES", "PCMA_WRITING_SAVE"}) {
      // A missing task time is null and throws on unboxing, so each of the five must be present as
      // well as positive.
      assertTrue(typed + " in " + values, values.get(typed) > 0);
    }
    Map<String, Integer> scores = LauncherRun.scores(runState);
    System.out.println("writing launcher scores: " + scores);
    assertTrue(scores.toString(), scores.get("PCMA_WRITING_SCORE") > 0);
  }
}
