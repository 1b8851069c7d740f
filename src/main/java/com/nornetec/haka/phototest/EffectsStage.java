/*
 * Runs one photo-editing benchmark stage: it loads a picture from assets, shows it through the GL
 * renderer, then walks the step list that a subclass returns from getBehaviour. Each GL effect,
 * RenderScript or third-party filter runs for a configured number of rounds, and its create,
 * per-round, release, load, display, fetch and save times go into the shared results. run2 drives
 * the whole sequence, while cleanup frees the same bitmaps when a run ends early. The original
 * bitmap lives only until the last step that reads it, and one output bitmap, held by a soft
 * reference, is reused across steps.
 */
package com.nornetec.haka.phototest;

import static java.util.Locale.ROOT;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.renderscript.RenderScript;

import com.jabistudio.androidjhlabs.filter.util.AndroidUtils;
import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.haka.phototest.helpers.Logger;
import com.nornetec.haka.phototest.helpers.Results;
import com.nornetec.haka.phototest.helpers.TimeStamp;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class EffectsStage extends StageBase {

    private static final Logger Log = new Logger(EffectsStage.class);

    /**
     * Set to false by the constructor, so every !GOLDEN argument below is true and memory logging
     * and result keys are always produced.
     */
    protected final boolean GOLDEN;
    private static final int DIGITS_3 = 3;
    /**
     * Set to 1.0 by the constructor, so RenderScript output bitmaps match the source size.
     */
    private final float renderscriptScalingF;

    /**
     * Decides whether save steps show progress and count toward getProgressStepsMine_UI; nothing
     * here assigns it, so it stays false.
     */
    private static boolean PROGRESS_ON_SAVE = false;

    protected final int FILTER_ROUNDS;
    protected final int FILTER_ROUNDS_NOPARAM;
    protected final boolean ENABLE_DUMP;
    protected final long DELAY_AFTER_FILTER_MS;
    protected final long DELAY_AFTER_LOAD_MS;
    protected final long DELAY_AFTER_SAVE_MS;
    protected final boolean SKIP_SAVE;
    protected final String ASSETS_PATH;
    protected final boolean PHASED_EFFECTS;

    protected final int stageN;
    private Bitmap orig;
    /**
     * Output bitmap reused by RenderScript and third-party steps; the GC may clear a soft
     * reference, so each user checks get() for null before reuse.
     */
    SoftReference<Bitmap> out_bmp;
    /**
     * Source pixels of orig as an int array, built lazily by the first third-party step that needs
     * it and then shared by later steps.
     */
    int[] src = null;

    EffectsStage(Config cfg, Results res, PhotoWorkload w, int stageN, StageBase next) {

        super(res, w, next);

        renderscriptScalingF = 1.0f;
        GOLDEN = false;
        FILTER_ROUNDS = cfg.FILTER_ROUNDS;
        FILTER_ROUNDS_NOPARAM = cfg.FILTER_ROUNDS_NOPARAM;
        ENABLE_DUMP = cfg.ENABLE_DUMP;
        DELAY_AFTER_FILTER_MS = cfg.DELAY_AFTER_FILTER_MS;
        // Load and save delays reuse the filter delay value.
        DELAY_AFTER_LOAD_MS = DELAY_AFTER_FILTER_MS;
        DELAY_AFTER_SAVE_MS = DELAY_AFTER_FILTER_MS;
        SKIP_SAVE = cfg.SKIP_SAVE;
        ASSETS_PATH = cfg.ASSETS_PATH;
        PHASED_EFFECTS = cfg.PHASED_EFFECTS;

        this.stageN = stageN;

    }

    /**
     * Pairs an asset filename with an ordered step list; the constructor copies the varargs into a
     * Guava ImmutableList, which throws on a null step.
     */
    protected static class StageParams {

        public final String filename;
        public final ImmutableList<AnyStep> steps;

        public StageParams(String filename_, AnyStep... steps_) {
            filename = filename_;
            ImmutableList.Builder<AnyStep> b = new ImmutableList.Builder<AnyStep>();
            for (AnyStep s : steps_) {
                b.add(s);
            }
            steps = b.build();
        }

    }

    /**
     * Called by run2 and again by getProgressStepsMine_UI, so both must see the same steps for the
     * progress count to match the updates made.
     */
    abstract protected StageParams getBehaviour();

    /**
     * Hook run after an effect is initialised and before its rounds, letting a subclass tune the
     * effect for the given image; the default does nothing.
     */
    protected void prepareParamsFor(String filename, /*inout*/EffectStep tuner) {
        return;
    }

    @Override
    protected String run2() throws Exception {

        final StageParams params = getBehaviour();
        final String filename = params.filename;
        final ImmutableList<AnyStep> steps = params.steps;
        final Resources r = workload.getResources();

        final float delayAfterRendering_warn_ms = 0.4f; // ms
        final float delayAfterFinish_warn_ms = 0.4f; // ms

        Renderer glRenderer = workload.mRenderer;
        if (!GOLDEN) Common.LogMemory(String.format(ROOT, "stage %d", stageN), Log);

        TimeStamp t = new TimeStamp();

        orig = Common.getBitmapFromAsset(workload, ASSETS_PATH, filename, null, 1, Log);
        // Load time covers decoding the asset into a bitmap.
        float timeLoadWastingArchivesTime_ms = t.since_ms();
        final int width = orig.getWidth();
        final int height = orig.getHeight();

        String s = workload.R_progress_msg(workload.R_progress_loading_image(stageN, workload.picturesTotal_UI));
        workload.progressUI.update(s, false);

        if (isCancelled())
            return null;

        // Blocks until the renderer has shown the original; the display time is what remains after
        // subtracting the load time.
        glRenderer.requestRender_original_wait(orig, !GOLDEN);

        final float timeDisplayOrig_ms = t.since_ms()-timeLoadWastingArchivesTime_ms;

        // Stays -1 when no RenderScript or third-party step exists, which makes the release checks
        // below free orig on round 0. Example: [Effect, Render, Save] gives 1, so orig is recycled
        // at the start of round 2.
        int last_with_orig = -1;

        for (int i = 0; i < steps.size(); ++i) {
            AnyStep any = steps.get(i);
            if ((any instanceof RenderStep) || (any instanceof ThirdPartyStep))
                last_with_orig = i;
        }
        Log.t("Last step that needs ORIG: " + last_with_orig);

        final long afterLoad_timestamp_ms = System.currentTimeMillis();

        res.addPart(PcmaResultTypes.PCMA_PHOTO_EDITING_LOAD, timeLoadWastingArchivesTime_ms);
        res.addPart(PcmaResultTypes.PCMA_PHOTO_EDITING_DISPLAY, timeDisplayOrig_ms);

        // Waits the load delay minus the time already spent recording results; with a 500 ms delay
        // and 3 ms spent it waits 497 ms, and a false return means cancellation.
        boolean continue_ = waitAndCheckForCancelled(DELAY_AFTER_LOAD_MS
                - (System.currentTimeMillis() - afterLoad_timestamp_ms));

        if (!continue_)
            return null;

        final int nSteps = steps.size();

        String logName = null;

        // Counts along with the for-each loop so the next step can be looked up by index; save
        // steps are counted too.
        int roundN = -1;
        for (AnyStep any : steps) {

            ++roundN;

            final AnyStep next = (roundN + 1 < nSteps) ? steps.get(roundN + 1) : null;

            final boolean isSave = (any == SaveStep.SAVE_STEP);
            final boolean nextIsSave = (next == SaveStep.SAVE_STEP);

            // Only RenderScript and third-party steps read orig or the output bitmap, so both are
            // freed once the loop passes the last such step. width and height were captured
            // earlier and stay valid for dumping.
            if ((orig != null) && (last_with_orig < roundN)) {
                Log.d("Releasing ORIG on round " + roundN);
                orig.recycle();
                orig = null;
            }

            if ((out_bmp != null) && (last_with_orig < roundN)) {
                Log.d("Releasing OUT on round " + roundN);
                Bitmap b = out_bmp.get();
                if (b != null)
                    b.recycle();
                out_bmp = null;
            }

            // Dumps only when SKIP_SAVE is off and the step is a save, or dumping is enabled and
            // the next step is not a save. With dumping on, [A, Save] dumps only at Save, while
            // [A, B] dumps after both.
            final boolean doDump = (!isSave && (!ENABLE_DUMP || nextIsSave) || SKIP_SAVE)
                    ? false
                    : true;

            String fullnameRounds = null;

            // A value of -1 means nothing was created, which stops the create/release results from
            // being recorded.
            float creationTime_ms = -1;
            float releaseTime_ms = -1;

            ResultType arielleResultType = null;
            String shortname = null;
            if (!isSave) {

                shortname = any.shortName_UI(r);
                logName = any.logName(false);
                final String logNameRounds = any.logName(true);
                fullnameRounds = logNameRounds + "_";
                arielleResultType = any.getArielleResultType();

                if (any instanceof EffectStep) {

                    EffectStep tuner = (EffectStep) any;
                    // Creation time is the renderer's inner timing of effect setup.
                    creationTime_ms = glRenderer.initEffect_any(tuner).get_ms().inner_ms;

                    prepareParamsFor(filename, tuner);

                    int loop;

                    // Parameterised effects run FILTER_ROUNDS times and the others run
                    // FILTER_ROUNDS_NOPARAM times.
                    if (tuner.hasParameterizedTuner()) {
                        loop = FILTER_ROUNDS;
                    } else {
                        loop = FILTER_ROUNDS_NOPARAM;
                    }

                    for (int i = 0; i < loop; ++i) {

                        TimeStamp tr = new TimeStamp();
                        float phase = 1.0f;
                        if (PHASED_EFFECTS) {
                            // Phase runs from 1/loop up to 1.0; with loop 4 it is 0.25, 0.5, 0.75,
                            // 1.0. A loop of 0 skips the body, so no division happens.
                            phase = (float) (i + 1) / loop; // not starting from zero
                        }
                        glRenderer.requestRender_effect_wait(tuner, phase, !GOLDEN);
                        float timeFilter_ms = tr.since_ms();

                        float timeFrameDelayed_ms = glRenderer.timing_rendering_delayed_ms;
                        float timeFilterCompleted_ms = glRenderer.timing_piping_done_ms;
                        // Expects total round time to exceed pipeline completion, which in turn
                        // exceeds the GL thread switch delay.
                        Common.QA_assert(timeFilter_ms > timeFilterCompleted_ms, Log);
                        Common.QA_assert(timeFilterCompleted_ms > timeFrameDelayed_ms, Log);

                        if (timeFrameDelayed_ms >= delayAfterRendering_warn_ms) {
                            Log.w(String.format(
                                    ROOT,
                                    "Switching to GL thread took long: %.3f ms (>= %.3f ms)",
                                    timeFrameDelayed_ms, delayAfterRendering_warn_ms));
                            // Key is the rounds log name, then the 1-based round, then
                            // "_RENDERDELAY_WARN"; round 2 gives name + "2_RENDERDELAY_WARN",
                            // stored with 3 digits.
                            String r_key = logNameRounds + (i + 1) + "_";
                            r_key += "RENDERDELAY_WARN";
                            res.add(r_key, "ms", timeFrameDelayed_ms, DIGITS_3);
                        }

                        float timeFinish_ms = glRenderer.timing_finish_ms;
                        // A negative finish time means no glFinish timing was taken for this
                        // round.
                        if (timeFinish_ms >= 0) {
                            if (timeFinish_ms >= delayAfterFinish_warn_ms) {
                                Log.w(String.format(ROOT,
                                        "Clearing GL pipeline took unusually long: %.3f ms (>= %.3f ms)",
                                        timeFinish_ms, delayAfterFinish_warn_ms));
                            }
                            Log.d(String.format(ROOT, "glFinish() call took: %.3f ms", timeFinish_ms));
                        }

                        // Each round adds one segment to the step's result type, and
                        // checkConsistencyOfParts later inspects these segments.
                        res.addPart(arielleResultType, timeFilter_ms); // add segment

                        // Progress is reported once per step, on its first round; red-eye
                        // correction has its own message.
                        if (i == 0) {
                            final String str = (any.getArielleResultType() == PcmaResultTypes.PCMA_PHOTO_EDITING_RED_EYE) 
                                    ? workload.R_progress_red_eye_correction :  workload.R_progress_effect(shortname);
                            s = workload.R_progress_msg(str);
                            workload.progressUI.update(s, !GOLDEN);
                        }

                    } // rounds loop

                    if (isCancelled())
                        return null;

                    // Release timing comes from the renderer and is recorded next to the creation
                    // time.
                    releaseTime_ms = glRenderer.releaseEffect_any().get_ms().inner_ms;

                } else if (any instanceof RenderStep) {
                    RenderStep rs = (RenderStep) any;

                    RenderScript rsContext = workload.getRSContext();
                    // A RenderStep always lies at or before last_with_orig, so orig has not been
                    // recycled yet.
                    Common.QA_assert(orig != null, Log);

                    if (rsContext != null) {

                        TimeStamp rc = new TimeStamp();
                        rs.create(rsContext);
                        creationTime_ms = rc.since_ms();
                        int loop = FILTER_ROUNDS;

                        // Reuses the output bitmap unless it was never made or the GC cleared it.
                        if ((out_bmp == null) || (out_bmp.get() == null))
                            out_bmp = new SoftReference<Bitmap>(Bitmap.createBitmap((int) (width * renderscriptScalingF), (int) (height
                                    * renderscriptScalingF),
                                    Bitmap.Config.ARGB_8888)); // same common size

                        Bitmap result = out_bmp.get();
                        for (int i = 0; i < loop; ++i) {

                            float phase = 1.0f;
                            if (PHASED_EFFECTS) {
                                phase = (float) (i + 1) / loop; // not starting from
                                                                // zero
                            }

                            TimeStamp t2 = new TimeStamp();

                            // The filter writes into result, which is then displayed; the round
                            // time covers both apply and display.
                            rs.apply(rsContext, orig, result, phase, renderscriptScalingF);

                            if (isCancelled())
                                return null;

                            glRenderer.requestRender_result_wait(out_bmp.get(), any, !GOLDEN);

                            float filterTime_ms = t2.since_ms();

                            // Steps without a result type are recorded under a per-round key such
                            // as "RenderScript" + name + "3".
                            if (arielleResultType == null) {
                                res.add("RenderScript" + logNameRounds + (i + 1),
                                        "ms", filterTime_ms);
                            } else {
                                res.addPart(arielleResultType, filterTime_ms); // add segment
                            }

                            if (i == 0) {
                                s = workload.R_progress_msg(workload.R_progress_effect(shortname));
                                workload.progressUI.update(s, !GOLDEN);
                            }

                        } // rounds loop

                        TimeStamp tre = new TimeStamp();
                        rs.release();
                        releaseTime_ms = tre.since_ms();
                    } else {
                        // Without a RenderScript context the step is only reported as skipped;
                        // creationTime_ms stays -1, so no create/release results appear.
                        s = workload.R_progress_msg(logNameRounds + " (SKIPPED)");
                        workload.progressUI.update(s, !GOLDEN);

                    }

                } else if (any instanceof ThirdPartyStep) {

                    ThirdPartyStep th = (ThirdPartyStep) any;

                    // Crop and rotate steps do not take the int pixel array, so the copy of orig
                    // is made only for other third-party steps.
                    if ((src == null) && !((th instanceof ThirdPartyStep.CropThirdPartyStep)||(th instanceof ThirdPartyStep.RotateAndroidStep))) {
                        Log.d("Allocating source");
                        src = AndroidUtils.bitmapToIntArray(orig);
                    }

                    TimeStamp tc = new TimeStamp();
                    th.create();
                    creationTime_ms = tc.since_ms();

                    int loop = FILTER_ROUNDS;

                    // Crop gets a fresh 1600x1600 output in place of the image-sized one, and it
                    // is discarded after the step so the next step allocates at image size again.
                    if (th instanceof ThirdPartyStep.CropThirdPartyStep) {
                        try {
                            if (out_bmp != null) {
                                Bitmap ccc = out_bmp.get();
                                if (ccc != null)
                                    ccc.recycle();
                                out_bmp = null;
                            }
                        } catch (NullPointerException npe) {}
                        out_bmp = new SoftReference<Bitmap>(Bitmap.createBitmap(1600, 1600, Bitmap.Config.ARGB_8888));
                    } else {
                        try {
                            if ((out_bmp == null) || (out_bmp.get() == null))
                                out_bmp = new SoftReference<Bitmap>(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)); // same common size
                        } catch (NullPointerException npe) {
                            out_bmp = new SoftReference<Bitmap>(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)); // same common size
                        }
                    }

                    Bitmap result = out_bmp.get();
                    for (int i = 0; i < loop; ++i) {

                        float phase = 1.0f;
                        if (PHASED_EFFECTS) {
                            phase = (float) (i + 1) / loop; // not starting from
                                                            // zero
                        }

                        TimeStamp t2 = new TimeStamp();

                        // apply may return result or a new bitmap; a new one is recycled once it
                        // has been displayed.
                        Bitmap applied = th.apply(orig, phase, result, src);

                        if (isCancelled())
                            return null;

                        glRenderer.requestRender_result_wait(applied, any, !GOLDEN);
                        
                        if (applied != result) {
                            applied.recycle(); // free up for GC
                        }

                        float filterTime_ms = t2.since_ms();

                        if (arielleResultType == null) {
                            res.add("ThirdParty" + logNameRounds + (i + 1),
                                    "ms", filterTime_ms);
                        } else {
                            res.addPart(arielleResultType, filterTime_ms); // add segment
                        }

                        if (i == 0) {
                            s = workload.R_progress_msg(workload.R_progress_effect(shortname));
                            workload.progressUI.update(s, !GOLDEN);
                        }

                    } // rounds loop

                    // Drops the crop-sized bitmap so later steps do not reuse a wrongly sized
                    // output.
                    if (th instanceof ThirdPartyStep.CropThirdPartyStep) {
                        if (out_bmp != null) {
                            Bitmap ccc = out_bmp.get();
                            if (ccc != null)
                                ccc.recycle();                            
                        }
                        out_bmp=null;
                    }

                    TimeStamp tre = new TimeStamp();
                    th.release();
                    releaseTime_ms = tre.since_ms();

                } else {
                    // Any other step type aborts the stage with the logger's failure exception.
                    throw Log.f("Unexpected step: " + any); // just a fail safe
                }

                if (creationTime_ms >= 0) {
                    res.add(fullnameRounds + "create", "ms", creationTime_ms);
                    res.add(fullnameRounds + "release", "ms", releaseTime_ms);
                }

                // Validates the segments added for this step's result type.
                if (arielleResultType != null)
                    res.checkConsistencyOfParts(arielleResultType, Log);

                // Waits after each non-save step; a false return means the stage was cancelled.
                if (!waitAndCheckForCancelled(DELAY_AFTER_FILTER_MS))
                    return null;

            } // if (!isSave)

            if (doDump) {

                s = workload.R_progress_msg(workload.R_progress_saving);
                workload.progressUI.update(s, PROGRESS_ON_SAVE);

                final TimeStamp t1 = new TimeStamp();

                // Four bytes per pixel for ARGB_8888, little-endian to match the texture readback;
                // 1000x800 needs 3,200,000 bytes.
                ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4).order(
                        ByteOrder.LITTLE_ENDIAN);
                final float bufTime_ms = t1.since_ms();

                // Read time uses the renderer's outer timing of copying the output texture into
                // buf.
                final float readTime_ms = glRenderer.getOutputTexture_any(buf).get_ms().outer_ms;
                final float copyTime_ms;
                final float savedAt_ms;

                File file = null;
                TimeStamp tc2 = new TimeStamp();

                Bitmap bm = null;

                try {
                    bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bm.copyPixelsFromBuffer(buf);
                    // copyTime_ms and savedAt_ms come from the same timer, so the save time below
                    // is their difference; 12 ms and 40 ms give 28 ms.
                    copyTime_ms = tc2.since_ms();
                    file = Common.saveBitmap(workload, bm, "effects_" + logName, ENABLE_DUMP,
                            Log);
                    savedAt_ms = tc2.since_ms();
                } catch (Exception e) {
                    throw e;
                } finally {
                    if (bm != null)
                        bm.recycle();
                }

                final float saveTime_ms = savedAt_ms - copyTime_ms;

                if (isSave) {
                    if (!GOLDEN)
                    {
                        // On a save step fullnameRounds was never set, so the key prefix is built
                        // from the rounds log names of every step followed by "_".
                        if (fullnameRounds == null)
                        {
                            StringBuffer fullnameRoundss = new StringBuffer();
                            for (AnyStep ts : steps) {
                                if (!(ts == null))
                                    fullnameRoundss.append(ts.logName(true));
                            }
                            fullnameRoundss.append("_");
                            String fullnameRounds2 = fullnameRoundss.toString();
                            res.add(String.format(fullnameRounds2 + "alloc"), "ms", bufTime_ms);
                            res.add(String.format(fullnameRounds2 + "tex2buf"), "ms", readTime_ms);
                            res.add(String.format(fullnameRounds2 + "buf2bmp"), "ms", copyTime_ms);
                            res.add(String.format(fullnameRounds2 + "bmp2fil"), "ms", saveTime_ms);
                        }
                        else
                        {
                            res.add(String.format(fullnameRounds + "alloc"), "ms", bufTime_ms);
                            res.add(String.format(fullnameRounds + "tex2buf"), "ms", readTime_ms);
                            res.add(String.format(fullnameRounds + "buf2bmp"), "ms", copyTime_ms);
                            res.add(String.format(fullnameRounds + "bmp2fil"), "ms", saveTime_ms);
                        }
                    }
                    // Fetch counts both the texture readback and the copy into a bitmap.
                    res.addPart(PcmaResultTypes.PCMA_PHOTO_EDITING_FETCH, copyTime_ms + readTime_ms);
                    res.addPart(PcmaResultTypes.PCMA_PHOTO_EDITING_SAVE, saveTime_ms);
                }

                // With dumping off, the file is written only to time the save and is then deleted.
                if (!ENABLE_DUMP) {
                    file.delete();
                }

                if (isSave) {
                    if (!waitAndCheckForCancelled(DELAY_AFTER_SAVE_MS))
                        return null;
                }
            }

        } // steps loop

        // Frees both bitmaps at the end of a completed run before asking for a GC.
        if (orig != null) {
            orig.recycle();
            orig = null;
        }
        if (out_bmp != null) {
            Bitmap b = out_bmp.get();
            if (b != null)
                b.recycle();
            out_bmp = null;
        }
        System.gc();

        return null; // success
    }

    @Override
    protected void cleanup() {

        if (orig != null) {
            Log.t("*** Bitmap recycled");
            orig.recycle();
            orig = null;
        }
        if (out_bmp != null) {
            Bitmap b = out_bmp.get();
            if (b != null)
                b.recycle();
            out_bmp = null;
        }
        System.gc();
    }

    @Override
    protected int getProgressStepsMine_UI() {
        // Counts one progress step per step, leaving out save steps unless PROGRESS_ON_SAVE is
        // set; this matches which steps update progress in run2.
        int n = 0;
        StageParams params = getBehaviour();
        if (!PROGRESS_ON_SAVE) {
            for (AnyStep any : params.steps) {
                if (any != SaveStep.SAVE_STEP)
                    ++n;
            }
        } else {
            n = params.steps.size();
        }
        return n;
    }

}
