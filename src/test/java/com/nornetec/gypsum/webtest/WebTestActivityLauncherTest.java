/*
 * Starts the web launcher, plays the page script's part by feeding seven step results to the
 * activity's web interface and finishing, then checks the score. The expected 1000 follows because
 * the four ratios named in the comment, 1, 2, 0.5 and 1, multiply to 1, so their geometric mean is
 * 1.
 */
package com.nornetec.gypsum.webtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.gypsum.LauncherRun;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The web launcher, started by its intent, runs gypsum's web workload and scores its result. */
@RunWith(AppTestRunner.class)
public class WebTestActivityLauncherTest {

  @Test
  public void pageTimesGiveTheWebScore() throws Exception {
    LauncherRun run = LauncherRun.start(WebTestActivityLauncher.class, WorkloadSetTypeEnum.PCMA_WEB_BROWSING);
    WebTestWorkload activity = run.workload(WebTestWorkload.class).setup().get();
    // Lets the activity's posted start-up work run before the steps are reported.
    shadowOf(Looper.getMainLooper()).idle();
    // the page's script reports each step through the "Android" bridge
    String[][] steps = {{"PcmaWebFrostypinRenderItemsTime", "ms", "50"}, {"PcmaWebFrostypinItemScrollFramerate", "fps", "57"},
        {"PcmaWebFrostypinOpenItemFramerate", "fps", "55"}, {"PcmaWebFrostypinOpenSearchTime", "ms", "200"},
        {"PcmaWebFrostypinWriteSearchTime", "ms", "100"}, {"PcmaWebFrostypinAddAnimationFramerate", "fps", "50"},
        {"PcmaWebFrostypinAddItemTime", "ms", "100"}};
    for (String[] step : steps) {
      // Arguments are the step's name, its status, the value parsed from the table and its unit.
      activity.webInterface.addTestInformation(step[0], "finished", Double.parseDouble(step[2]), step[1]);
    }
    // The activity finishes only after testFinished and an idle of the main looper.
    activity.webInterface.testFinished();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());

    // 1000 * geomean(100/100, 100/50, 100/200, 100/100)
    assertEquals(Integer.valueOf(1000), LauncherRun.scores(run.finish(activity)).get("PCMA_WEB_SCORE"));
  }
}
