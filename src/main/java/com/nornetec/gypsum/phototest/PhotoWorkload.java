/*
 * Runs the photo-editing benchmark activity. onCreate reads settings into a Config, creates and
 * times a RenderScript context, logs heap sizes, rejects non-standard parameters outside dev mode,
 * and attaches an on-demand Renderer to the GLSurfaceView. It then builds a linked chain of
 * stages: basic effects 1..STAGE_MAX, then red-eye, cleanup and report. The head of that chain is
 * kept as stage1. startRunningWorkload starts stage1 and a back press cancels it. getRSContext
 * blocks on a one-shot latch until the RenderScript creation attempt has ended, and runOnGlThread
 * hands work to the GL thread.
 */
package com.nornetec.gypsum.phototest;

import android.app.ActivityManager;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.widget.RelativeLayout;

import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.gypsum.phototest.helpers.BaseWorkloadActivityExt;
import com.nornetec.gypsum.phototest.helpers.Logger;
import com.nornetec.gypsum.phototest.helpers.ProgressIndicator;
import com.nornetec.gypsum.phototest.helpers.Results;
import com.nornetec.gypsum.phototest.helpers.TimeStamp;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class PhotoWorkload extends BaseWorkloadActivityExt {

    /**
     * Passed both to the base activity and to Results, so both use the same result prefix.
     */
    public static final String RESULT_PREFIX = "PCMA_PHOTO_EDITING_";
    /**
     * Handed to Results together with DEV_MODE.
     */
    private static final String DBG_RESULT_PREFIX = "DbgPcmaPhotoEditing";
    
    private static Locale ROOT = Locale.ROOT;
    private static final Logger Log = new Logger(PhotoWorkload.class);

    private static final boolean ALLOW_RENDERSCRIPT_TO_FAIL = true;

    private GLSurfaceView mGLView;
    public Renderer mRenderer;

    RelativeLayout progressLayout;
    public ProgressIndicator progressUI;
    public int picturesTotal_UI;

    private Results res;
    private Resources ress;
    private RenderScript rs;
    /**
     * Count of one, released exactly once in onCreate after the RenderScript attempt, whether it
     * succeeded or not; waiters in getRSContext are freed either way.
     */
    private CountDownLatch rsReady = new CountDownLatch(1);
    private Config cfg;

    /**
     * Head of the stage chain; run and cancel are only ever called on this reference.
     */
    private StageBase stage1;

    // String resources cached at load.
    public String R_progress_red_eye_correction;
    public String R_progress_saving;

    public PhotoWorkload() {
        super(RESULT_PREFIX);
    }

    // Methods with parameters look the string up each time.

    /**
     * Returns the progress text for an effect.
     * 
     * @param effect
     *            The name of the effect.
     * @return Resource string with params replaced.
     */
    public String R_progress_effect(String effect) {
        // ress is assigned in onCreate, so these formatted lookups only work once onCreate has
        // run.
        return ress.getString(R.string.progress_effect_s, effect);
    }

    /**
     * Returns the progress text for loading an image.
     * 
     * @param m
     *            First number shown in the text.
     * @param n
     *            Second number shown in the text.
     * @return Resource string with params replaced.
     */
    public String R_progress_loading_image(int m, int n) {
        return ress.getString(R.string.progress_loading_image_m_n, m, n);
    }

    public String R_progress_msg(String msg) {
        return ress.getString(R.string.progress_message_s, msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ress = getResources();

        // The ENABLE_DUMP setting decides debugMode, which Config combines with dev_props to
        // derive DEV_MODE and the other tunables.
        boolean debugMode = getBooleanSettingOrDefault(SettingType.ENABLE_DUMP, false);
        cfg = new Config(debugMode, dev_props);
        if (!cfg.DEV_MODE) {
            Log.i("Phototest launched");
        } else {
            Log.i("Phototest launched in DEV_MODE");
            String ASSETS_PATH = cfg.ASSETS_PATH;
            Log.i("ASSETS_PATH: " + (ASSETS_PATH == null? "default" : ASSETS_PATH));
        }
        Log.d("UI thread: " + Thread.currentThread().getId());

        res = new Results(cfg.DEV_MODE, RESULT_PREFIX, DBG_RESULT_PREFIX);

        TimeStamp t0 = new TimeStamp();

        // RSRuntimeException is caught so the workload can continue with rs left null; later users
        // must handle a null context.
        try {
            rs = RenderScript.create(this);
        } catch (RSRuntimeException e) {
            Log.w("RenderScript initialization failed", e);
            rs = null;
        }
        // Counted down after the try/catch so the latch opens on both the success and the failure
        // path.
        rsReady.countDown();
        
        float t1 = t0.since_ms();
        // The init time is recorded only when a context exists.
        if (rs != null) res.add("RenderScriptInit", "ms", t1);
        
        ActivityManager actyMgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        int regular_class = actyMgr.getMemoryClass(); // 0 = not supported
        int large_class = actyMgr.getLargeMemoryClass();
        // Converts bytes to MiB, e.g. 268435456 / 1048576 = 256.0.
        float max = Runtime.getRuntime().maxMemory() / 1048576.0f;

        Log.i(String.format("Heap classes: %d MB, %d MB", regular_class, large_class));
        Common.LogMemory("launch", Log);
        // Heaps under 48 MiB only produce a warning; the run still proceeds.
        if (max < 48.0f) {
            Log.w(String.format(ROOT, "Dangerously small heap, might run out of memory (%.1f MB)", max));
        } else {
            Log.i(String.format(ROOT, "Available memory: %.1f MB", max));
        }

        // Verify that dev mode parameters are not in effect.
        if (cfg.DEV_MODE == false) {
            String err = null;
            // Outside dev mode the delay must be exactly 1000 ms and the face subsample exactly 4;
            // if both differ, the second message replaces the first.
            if (cfg.DELAY_AFTER_FILTER_MS != 1000) {
                err = "DELAY_AFTER_FILTER_MS not according to spec: " + cfg.DELAY_AFTER_FILTER_MS;
            }
            if (cfg.FACE_SUBSAMPLE != 4) {
                err = "FACE_SUBSAMPLE not according to spec: " + cfg.FACE_SUBSAMPLE;
            }
            // A mismatch aborts onCreate before any view or stage is created.
            if (err != null) throw Log.f(err);
        }

        setContentView(R.layout.activity_effects);

        mGLView = (GLSurfaceView) findViewById(R.id.effectsview);

        // Create an OpenGL ES 2.0 context.
        mGLView.setEGLContextClientVersion(2);

        // Set the Renderer for drawing on the GLSurfaceView.
        mRenderer = new Renderer(mGLView, cfg);
        // The EGL version must be set before setRenderer, and the render mode may only be set
        // after it, so this order matters.
        mGLView.setRenderer(mRenderer);

        // Render the view only on demand.
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Each debug flag is OR-ed in only when its Config switch is on; with both off the flags
        // are 0.
        int flags = (cfg.GLSURFACEVIEW_LOG ? GLSurfaceView.DEBUG_LOG_GL_CALLS : 0)
                | (cfg.GLSURFACEVIEW_ERRORCHECK ? GLSurfaceView.DEBUG_CHECK_GL_ERROR : 0);
        mGLView.setDebugFlags(flags);

        Log.t("Creating and launching tasks");

        // Set up the sequence of stages, built from the last one backwards.
        StageBase wipStage = new CleanupStage(res, this, mRenderer, new ReportStage(cfg, res, this, null));
        // The red-eye stage gets cycle STAGE_MAX + 1 and points to cleanup. The loop then prepends
        // basic stages STAGE_MAX down to 1, so execution runs 1, 2, …, STAGE_MAX, red-eye,
        // cleanup, report.
        wipStage = new RedEyeEffectsStage(cfg, res, this, BasicEffectsStage.STAGE_MAX + 1, wipStage);
        for (int i = BasicEffectsStage.STAGE_MAX; i >= 1; i--) {
            wipStage = new BasicEffectsStage(cfg, res, this, i, wipStage);
        }
        stage1 = wipStage;

        // Prepare UI stuff
        R_progress_saving = ress.getString(R.string.progress_saving);
        R_progress_red_eye_correction = ress.getString(R.string.progress_red_eye_correction);
        // Counts pictures across both effect stage types; red-eye contributes its PIC length, one.
        picturesTotal_UI = BasicEffectsStage.STAGE_MAX + RedEyeEffectsStage.STAGE_MAX;

        // Initialize progress indicator.
        int pil_steps = wipStage.getProgressStepsTotal();
        Log.d(String.format("Going to make %d progress steps.", pil_steps));
        Common.QA_assert(pil_steps > 0, Log);

        // --- Progress indicator layout init ---
        RelativeLayout mainPile = findViewById(R.id.progressIndicatorWrap);
        // The first child of the wrapper is cast to RelativeLayout; any other layout there fails
        // here.
        progressLayout = (RelativeLayout) mainPile.getChildAt(0);

        // Both progress widgets are sized pil_steps + 1.
        initializeProgressIndicator(progressLayout,
                getResources().getString(R.string.progress_title) + ": " + getResources().getString(R.string.workload_name_photo),
                pil_steps + 1);
        this.progressUI = new ProgressIndicator(this, progressLayout,
                getResources().getString(R.string.workload_title), pil_steps + 1, cfg.DEV_MODE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GLSurfaceView needs the activity's pause and resume forwarded so that it can pause and
        // resume its GL thread.
        mGLView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLView.onResume();
    }

    @Override
    public void onBackPressed() {
        // The chain is cancelled before the activity's default back handling runs.
        stage1.cancel();
        super.onBackPressed();
    }

    @Override
    public void startRunningWorkload() {
        boolean speedRun = getBooleanSettingOrDefault(SettingType.SPEED_RUN, false);
        // A speed run reports completion at once and never starts any stage.
        if (speedRun) {
            workloadFinished();
        } else {
            stage1.run();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The context is destroyed once and nulled, so a later getRSContext returns null.
        if (rs != null) {
            rs.destroy();
            rs = null;
        }
    }

    // Waits until RenderScript initialization has finished; may return null.
    public RenderScript getRSContext() {
        // After onCreate the latch is already open, so this returns immediately; the result is
        // null if creation failed or onDestroy has run.
        try {
            rsReady.await();
        } catch (InterruptedException e) {
            // Return whatever context is available.
        }
        return rs;
    }

    public void runOnGlThread(Runnable cb) {
        // The runnable executes later on the GLSurfaceView's renderer thread, not on the caller's
        // thread.
        mGLView.queueEvent(cb);
    }

}
