package com.nornetec.gypsum.phototest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.gypsum.phototest.helpers.Results;
import com.nornetec.haka.webtest.WebTestWorkloadTest;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class PhotoWorkloadTest {

  /** The workload started as the run activity starts it; no DLC is set, so the images come from the assets. */
  private static ActivityController<PhotoWorkload> startFromRunIntent() {
    TestDb.load(BenchmarkTestFamily.PCMA_TESTS);
    return Robolectric.buildActivity(PhotoWorkload.class,
        WebTestWorkloadTest.workloadIntent(WorkloadType.PCMA_PHOTO_EDITING_V3, PhotoWorkload.class)).create();
  }

  /** Waits for the workload's result XML. */
  static WorkloadResult awaitResult(PhotoWorkload workload) throws InterruptedException {
    for (int i = 0; i < 1200 && shadowOf(workload).getResultIntent() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    return WebTestWorkloadTest.result(workload);
  }

  private static Map<String, Double> items(WorkloadResult result) {
    Map<String, Double> byName = new HashMap<>();
    for (WorkloadResultItem item : result.getSecondaryResultItems()) {
      byName.put(item.getName(), item.getValue());
    }
    return byName;
  }

  /**
   * Stands in for the GL thread where Robolectric has none: a frame request returns as soon as
   * it is made, and the read-back of the output frame leaves the buffer blank (there is no frame).
   */
  static class FrameAtOnceRenderer extends Renderer {
    FrameAtOnceRenderer() {
      super(new GLSurfaceView(RuntimeEnvironment.getApplication()) {
        @Override
        public void queueEvent(Runnable event) {
          event.run();
        }
      }, new Config(false, null));
    }

    @Override
    public TimingFuture getOutputTexture_any(ByteBuffer buffer) {
      return new TimingFuture(() -> { });
    }

    @Override
    public TimingPair requestRender_original_wait(Bitmap bitmap, boolean useFinish) {
      return new TimingPair(0.01f, 0.0f);
    }

    @Override
    public TimingPair requestRender_result_wait(Bitmap bitmap, AnyStep step, boolean useFinish) {
      return new TimingPair(0.01f, 0.0f);
    }
  }

  @Test
  public void javaFilterStageTimesEachFilterOnThePlaceholderAndReportsThem() throws Exception {
    PhotoWorkload workload = startFromRunIntent().get();
    workload.mRenderer = new FrameAtOnceRenderer();
    Config config = new Config(false, null);
    Results res = new Results(false, PhotoWorkload.RESULT_PREFIX, "DbgPcmaPhotoEditing");

    new BasicEffectsStage(config, res, workload, 2, new ReportStage(config, res, workload, null)).run();
    WorkloadResult result = awaitResult(workload);

    assertEquals(Status.OK, result.getStatus());
    Map<String, Double> items = items(result);
    for (String filter : new String[] {"FLIP_JAVA", "RGBADJUST_JAVA", "CONTRAST_JAVA", "ROTATE_JAVA", "CROP_JAVA",
        "LOAD", "DISPLAY"}) {
      assertTrue(filter, items.get(PhotoWorkload.RESULT_PREFIX + filter) > 0);
    }
    // the exposure step has no result type of its own: its rounds are reported as debug items
    assertTrue(items.get("DbgPcmaPhotoEditingThirdPartyExposure3") > 0);
  }

  /** A GL driver that reports the given texture size limit. */
  static GL10 gpuWithTextureLimit(int maxTextureSize) {
    return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
        (proxy, method, args) -> {
          if (method.getName().equals("glGetIntegerv") && (Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE) {
            ((IntBuffer) args[1]).put(0, maxTextureSize);
          }
          return null;
        });
  }

  /**
   * A GPU whose texture limit is below the 2048 the stages need: the first stage, started by the
   * run's intent, stops at its first frame request and the failure reaches the result XML.
   */
  @Test
  public void runOnAGpuWithTooSmallTexturesFailsAtTheFirstFrameWithItsReason() throws Exception {
    ActivityController<PhotoWorkload> controller = startFromRunIntent();
    PhotoWorkload workload = controller.get();
    workload.mRenderer.onSurfaceCreated(gpuWithTextureLimit(1024), null);

    controller.start().resume();
    WorkloadResult result = awaitResult(workload);

    assertEquals(Status.ERROR, result.getStatus());
    assertTrue(result.getErrorMessage(), result.getErrorMessage().contains("OpenGL error: GL_MAX_TEXTURE_SIZE too small: 1024 < 2048"));
  }

  /** The cleanup stage, run after the last effects stage, reports a failed GL release as the workload's failure. */
  @Test
  public void failedGlReleaseInCleanupFailsTheWorkload() throws Exception {
    PhotoWorkload workload = startFromRunIntent().get();
    Renderer renderer = new FrameAtOnceRenderer() {
      @Override
      public TimingFuture releaseAll_any() {
        throw new IllegalStateException("GL context lost");
      }
    };
    Results res = new Results(false, PhotoWorkload.RESULT_PREFIX, "DbgPcmaPhotoEditing");

    new CleanupStage(res, workload, renderer, new ReportStage(new Config(false, null), res, workload, null)).run();
    WorkloadResult result = awaitResult(workload);

    assertEquals(Status.ERROR, result.getStatus());
    assertTrue(result.getErrorMessage(), result.getErrorMessage().contains("GL context lost"));
  }
}
