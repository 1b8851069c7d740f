package com.nornetec.gypsum.phototest;

import static org.junit.Assert.assertEquals;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.gypsum.LauncherRun;
import com.nornetec.gypsum.phototest.helpers.Results;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The photo launcher, started by its intent, runs PhotoWorkload as far as a host without a GPU
 * runs it: the GLSurfaceView's GL thread does not run here, so the workload's own stage chain
 * (12 basic stages and the red-eye stage, started on resume) never gets a frame. The score test
 * runs the first basic stage (RenderScript blur, sharpen and emboss, then the save) with frames
 * and the save's read-back stood in (PhotoWorkloadTest.FrameAtOnceRenderer), then the report.
 */
@RunWith(AppTestRunner.class)
public class PhotoTestLauncherTest {

  @Test
  public void firstStageLoadAndSaveTimesGiveThePhotoScore() throws Exception {
    LauncherRun run = LauncherRun.start(PhotoTestLauncher.class, WorkloadSetTypeEnum.PCMA_PHOTO_EDITING, "backpacker.jpg");
    PhotoWorkload workload = run.workload(PhotoWorkload.class).create().get();
    workload.mRenderer = new PhotoWorkloadTest.FrameAtOnceRenderer();
    Config config = new Config(false, null);
    Results res = new Results(false, PhotoWorkload.RESULT_PREFIX, "DbgPcmaPhotoEditing");

    new BasicEffectsStage(config, res, workload, 1, new ReportStage(config, res, workload, null)).run();
    PhotoWorkloadTest.awaitResult(workload);
    BenchmarkRunState runState = run.finish(workload);

    Map<String, Double> values = LauncherRun.values(runState);
    Map<String, Integer> scores = LauncherRun.scores(runState);
    System.out.println("photo launcher scores: " + scores);
    // 500000 * mean(1 / load, 1 / save)
    assertEquals(500000 * (1 / values.get("PCMA_PHOTO_EDITING_LOAD") + 1 / values.get("PCMA_PHOTO_EDITING_SAVE")) / 2,
        scores.get("PCMA_PHOTO_EDITING_SCORE"), 1);
  }
}
