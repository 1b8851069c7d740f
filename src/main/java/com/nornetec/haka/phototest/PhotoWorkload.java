/*
 * Runs the photo editing workload as an activity. onCreate reads settings into a Config and starts
 * creating RenderScript on a background thread. It then sets up a GLSurfaceView with a Renderer
 * and links the stages into one chain, whose head is kept in stage1. startRunningWorkload runs
 * that head, and the back key cancels it. Stages reach RenderScript through getRSContext and the
 * GL thread through runOnGlThread. The rs field and the destroyed flag are shared by two threads
 * and guarded by the activity's monitor.
 */
package com.nornetec.haka.phototest;

import android.app.ActivityManager;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.util.Log;
import android.widget.RelativeLayout;

import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.haka.phototest.helpers.BaseWorkloadActivityExt;
import com.nornetec.haka.phototest.helpers.Logger;
import com.nornetec.haka.phototest.helpers.ProgressIndicator;
import com.nornetec.haka.phototest.helpers.Results;
import com.nornetec.haka.phototest.helpers.TimeStamp;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * The Arielle task for photo editing.
 * 
 */
public class PhotoWorkload extends BaseWorkloadActivityExt
{
  public static final String RESULT_PREFIX = "PCMA_PHOTO_EDITING_";
  private static final String DBG_RESULT_PREFIX = "DbgPcmaPhotoEditing";

  private static final String TAG = PhotoWorkload.class.getSimpleName();
  private Config cfg;
  private Results res;
  private Resources ress;

  public int picturesTotal_UI;
  public ProgressIndicator progressUI;

  private StageBase stage1;

  private static Locale ROOT = Locale.ROOT;
  private static final Logger LOG = new Logger(PhotoWorkload.class);

  /**
   * Released by the creation thread once rs holds its final value, which may be null; getRSContext
   * waits on it.
   */
  private CountDownLatch rsReady = new CountDownLatch(1);
  private RenderScript rs;
  private boolean destroyed;

  /**
   * When true, an RSRuntimeException during creation is logged and leaves rs null instead of being
   * rethrown.
   */
  private static final boolean ALLOW_RENDERSCRIPT_TO_FAIL = true;

  public String R_progress_saving;
  public String R_progress_red_eye_correction;

  RelativeLayout progressLayout;

  public PhotoWorkload() {
    super(RESULT_PREFIX);
  }

  /**
   * These helpers format localized progress text; ress is set in onCreate, so they only work after
   * it.
   */
  public String R_progress_msg(String pattern) {
    return ress.getString(R.string.progress_message_s, pattern);
  }

  public String R_progress_loading_image(int index, int total) {
    return ress.getString(R.string.progress_loading_image_m_n, index, total);
  }

  public String R_progress_effect(String pattern) {
    return ress.getString(R.string.progress_effect_s, pattern);
  }

  private GLSurfaceView mGLView;
  public Renderer mRenderer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ress = getResources();

    cfg = new Config(super.getBooleanSettingOrDefault(
              SettingType.ENABLE_DUMP, false), dev_props);
    
    if (!cfg.DEV_MODE) {
      LOG.i("Phototest launched");
    } else {
      LOG.i("Phototest launched in DEV_MODE");
      String assetPath = cfg.ASSETS_PATH;
      LOG.i("ASSETS_PATH: " + (assetPath == null ? "default" : assetPath));
    }

    LOG.d("UI thread: " + Thread.currentThread().getId());

    res = new Results(cfg.DEV_MODE, RESULT_PREFIX, DBG_RESULT_PREFIX);

    // RenderScript is created in the background; getRSContext() waits for it
    new Thread(new Runnable() {
      public void run() {
        TimeStamp t0 = new TimeStamp();
        try {
          rs = RenderScript.create(PhotoWorkload.this);
        } catch (Exception e) {
          Log.e(TAG, e.getMessage(), e);
          // Only RSRuntimeException is tolerated, leaving rs null; any other exception is rethrown
          // and ends this thread.
          if (e instanceof RSRuntimeException && ALLOW_RENDERSCRIPT_TO_FAIL)
            LOG.w("RenderScript initialization failed", e);
          else
            throw e;
          rs = null;
        }
        // If onDestroy ran while creation was in progress, it saw rs still null, so the new
        // context is destroyed here instead; the shared lock lets at most one side destroy it.
        synchronized (PhotoWorkload.this) {
          if (destroyed && rs != null) {
            rs.destroy();
            rs = null;
          }
        }
        // Counted down whether or not rs is null, so a tolerated failure still releases waiting
        // stages.
        rsReady.countDown();
        float t_rs_init = t0.since_ms();

        if (rs != null) {
          res.add("RenderScriptInit", "ms", t_rs_init);
        }
      }
    }).start();

    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    int memoryClass = am.getMemoryClass();
    int largeMemoryClass = am.getLargeMemoryClass();
    // Heap limit in MB: a maxMemory of 268435456 bytes gives 256.0. Below 48 only a warning is
    // logged and the run goes on.
    float availableMemory =
      Runtime.getRuntime().maxMemory() / 1024.0f / 1024;

    LOG.i(String.format("Heap classes: %d MB, %d MB",
                        memoryClass, largeMemoryClass));

    Common.LogMemory("launch", LOG);

    if (availableMemory < 48) {
      LOG.w(String.format(ROOT,
                          "Dangerously small heap, might run out of memory (%.1f MB)", availableMemory));
    } else {
      LOG.i(String.format(ROOT,
                          "Available memory: %.1f MB", availableMemory));
    }

    // Outside DEV_MODE the config must use a 1000 ms delay and a subsample of 4, or onCreate
    // aborts with the exception from LOG.f. When both differ, the second assignment wins and only
    // the FACE_SUBSAMPLE message is reported.
    if (!cfg.DEV_MODE) {
      String errParam = null;
      if (cfg.DELAY_AFTER_FILTER_MS != 1000) {
        errParam = "DELAY_AFTER_FILTER_MS";
        errParam += " not according to spec: " + cfg.DELAY_AFTER_FILTER_MS;
      }
      if (cfg.FACE_SUBSAMPLE != 4) {
        errParam = "FACE_SUBSAMPLE";
        errParam += " not according to spec: " + cfg.FACE_SUBSAMPLE;
      }
      if (errParam != null) {
        throw LOG.f(errParam);
      }

    }

    setContentView(R.layout.haka_pe_activity_effects);
    mGLView = (GLSurfaceView) findViewById(R.id.haka_pe_effectsview);
    mGLView.setEGLContextClientVersion(2);
    mGLView.setRenderer(mRenderer = new Renderer(mGLView, cfg));
    mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    int glFlags =
      (cfg.GLSURFACEVIEW_ERRORCHECK ? GLSurfaceView.DEBUG_CHECK_GL_ERROR : 0) |
      (cfg.GLSURFACEVIEW_LOG ? GLSurfaceView.DEBUG_LOG_GL_CALLS : 0);
    mGLView.setDebugFlags(glFlags);

    Common.EnableFullScreen_EXPERIMENTAL(mGLView, LOG);

    LOG.t("Creating and launching tasks");

    // The chain is built backwards from its tail, so each stage gets its successor in its
    // constructor. With a STAGE_MAX of 3, the red eye stage gets number 4 and the loop adds basic
    // stages 3, 2 and 1. The run order is then 1, 2, 3, 4, cleanup, report.
    int stage = BasicEffectsStage.STAGE_MAX;

    // Stage chain: basic effects -> red eye -> cleanup -> report
    StageBase ebis = new ReportStage(cfg, res, this, null);
    ebis = new CleanupStage(res, mRenderer, ebis);
    ebis = new RedEyeEffectsStage(cfg, res, this, stage + 1, ebis);

    for (; stage > 0; stage--)
      ebis = new BasicEffectsStage(cfg, res, this, stage, ebis);
    stage1 = ebis;

    R_progress_saving = ress.getString(R.string.progress_saving);
    R_progress_red_eye_correction = ress.getString(R.string.progress_red_eye_correction);
    picturesTotal_UI = BasicEffectsStage.STAGE_MAX + RedEyeEffectsStage.STAGE_MAX;
    int progressStepsTotal = stage1.getProgressStepsTotal();

    LOG.d(String.format("Going to make %d progress steps.", progressStepsTotal));

    Common.QA_assert(progressStepsTotal > 0, LOG);
    
    // Both progress indicators are sized one above the chain's own step total, so 12 stage steps
    // give 13.
    int totalCount = progressStepsTotal + 1;

    progressLayout = (RelativeLayout) ((RelativeLayout) 
              findViewById(R.id.progressIndicatorWrap)).getChildAt(0);
    initializeProgressIndicator(progressLayout,
              getString(R.string.haka_photoedit_progress_title),
              totalCount);
    progressUI = new ProgressIndicator(
              this,
              progressLayout,
              getResources().getString(R.string.workload_title),
              totalCount,
              cfg.DEV_MODE);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // GLSurfaceView must be told of pause and resume so its render thread and EGL context follow
    // the activity.
    mGLView.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    mGLView.onResume();
  }

  @Override
  public void onBackPressed() {
    stage1.cancel();
    super.onBackPressed();
  }

  @Override
  public void startRunningWorkload() {
    // finish immediately in speed-run mode
    boolean ci_skip = super.getBooleanSettingOrDefault(
                        SettingType.SPEED_RUN, false);
    if (ci_skip) {
      workloadFinished();
    } else {
      stage1.run();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Setting destroyed under the same lock as the creation thread makes that thread destroy a
    // context that was still being created.
    synchronized (this) {
      destroyed = true;
      if (rs != null) {
        rs.destroy();
        rs = null;
      }
    }
  }

  /**
   * Blocks the caller until the latch is released, then returns rs. It is null if creation failed
   * with an RSRuntimeException or the activity was destroyed. An interrupt ends the wait early and
   * rs is returned as it stands.
   */
  public RenderScript getRSContext() {
    try {
      rsReady.await();
    } catch (InterruptedException e) {
    }

    return rs;
  }

  /**
   * Queues r on the GLSurfaceView's render thread, where the renderer's GL calls must be made.
   */
  public void runOnGlThread(Runnable r) {
    mGLView.queueEvent(r);
  }

}
