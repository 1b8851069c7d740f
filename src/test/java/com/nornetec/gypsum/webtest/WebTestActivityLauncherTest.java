package com.nornetec.gypsum.webtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.scores.EvaluationMode;
import com.nornetec.arielle.model.scores.ScoreEvaluator;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.haka.webtest.WebTestWorkloadTest;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * gypsum's web workload, as its launcher runs it, and the launcher's score of its result
 * (BaseBenchmarkRunActivity, which hands the result on, does not compile yet).
 */
@Config(application = Application.class)
@RunWith(AppTestRunner.class)
public class WebTestActivityLauncherTest {

  @Before
  public void testDb() {
    TestDb.load(BenchmarkTestFamily.PCMA_WORK);
    TestDb.load(BenchmarkTestFamily.PCMA_WORK_V3);
  }

  /** The scores the launcher's finalizeResult computes from one workload result. */
  public static Map<String, Integer> launcherScores(WorkloadType type, WorkloadResult result, String fmscore) {
    BenchmarkRunState runState = new BenchmarkRunState(Product.PCM_ANDROID, new Version("0.1"));
    WorkloadSet set = new WorkloadSet(null, runState);
    Workload workload = new Workload(type, set);
    workload.addResult(result);
    set.addWorkload(workload);
    runState.addSet(set);
    new ScoreEvaluator(EvaluationMode.LOOSE).evaluate(runState, ScoreEvaluator.class, fmscore);
    Map<String, Integer> scores = new HashMap<>();
    for (BenchmarkResult score : runState.getResults()) {
      scores.put(score.getResultType().getJavaConstantName(), score.getValue());
    }
    return scores;
  }

  @Test
  public void pageTimesGiveTheWebScore() {
    WebTestWorkload activity = Robolectric.buildActivity(WebTestWorkload.class,
        WebTestWorkloadTest.workloadIntent(WorkloadType.PCMA_WEB_BROWSING_V3, WebTestWorkload.class)).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // the page's script reports each step through the "Android" bridge
    String[][] steps = {{"PcmaWebFrostypinRenderItemsTime", "ms", "50"}, {"PcmaWebFrostypinItemScrollFramerate", "fps", "57"},
        {"PcmaWebFrostypinOpenItemFramerate", "fps", "55"}, {"PcmaWebFrostypinOpenSearchTime", "ms", "200"},
        {"PcmaWebFrostypinWriteSearchTime", "ms", "100"}, {"PcmaWebFrostypinAddAnimationFramerate", "fps", "50"},
        {"PcmaWebFrostypinAddItemTime", "ms", "100"}};
    for (String[] step : steps) {
      activity.webInterface.addTestInformation(step[0], "finished", Double.parseDouble(step[2]), step[1]);
    }
    activity.webInterface.testFinished();
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(activity.isFinishing());
    WorkloadResult result = WebTestWorkloadTest.result(activity);
    assertEquals(Status.OK, result.getStatus());
    // 1000 * geomean(100/100, 100/50, 100/200, 100/100)
    assertEquals(Integer.valueOf(1000), launcherScores(WorkloadType.PCMA_WEB_BROWSING_V3, result,
        "/productdb/pcma/1.2/webtest.fmscore").get("PCMA_WEB_SCORE"));
  }
}
