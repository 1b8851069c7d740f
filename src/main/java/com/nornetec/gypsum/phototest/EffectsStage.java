/*
 * Runs one stage of the photo-editing benchmark: it loads an image asset, shows it, then walks the
 * stage's ordered steps, timing each effect, RenderScript or third-party filter over several
 * rounds and recording load, display, create, release, per-round, fetch and save times in the
 * shared results. Subclasses supply the file and the steps through getBehaviour, and may adjust
 * each effect in prepareParamsFor before its rounds. The original bitmap, the soft-referenced
 * output bitmap and the pixel array src are fields shared across steps. They are released once no
 * later step reads them, at the end of run2, or in cleanup. Between phases the stage waits a
 * configured delay and returns as soon as it sees cancellation.
 */
package com.nornetec.gypsum.phototest;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.renderscript.RenderScript;

import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.gypsum.phototest.helpers.Logger;
import com.nornetec.gypsum.phototest.helpers.Results;
import com.nornetec.gypsum.phototest.helpers.TimeStamp;
import com.google.common.collect.ImmutableList;
import com.jabistudio.androidjhlabs.filter.util.AndroidUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class EffectsStage extends StageBase {
	private static final int DIGITS_3 = 3;
	private static final Logger Log = new Logger(EffectsStage.class);
	/**
	 * Mutable static flag. While it is false, save phases pass false to the progress update, and
	 * getProgressStepsMine_UI leaves SAVE_STEP out of its count, so the two stay in step.
	 */
	private static boolean PROGRESS_ON_SAVE = false;
	
	/**
	 * Scale from source size to RenderScript output size; at 1 a 1920x1080 source gives a
	 * 1920x1080 output.
	 */
	private final float renderscriptScalingF = 1;
	protected final boolean GOLDEN;
	protected final int FILTER_ROUNDS;
	protected final int FILTER_ROUNDS_NOPARAM;
	protected final boolean ENABLE_DUMP;
	protected final long DELAY_AFTER_FILTER_MS;
	protected final long DELAY_AFTER_LOAD_MS;
	protected final long DELAY_AFTER_SAVE_MS;
	protected final boolean SKIP_SAVE;
	protected final String ASSETS_PATH;
	protected final boolean PHASED_EFFECTS;
	/**
	 * Stage number shown in the loading progress message and in the memory log.
	 */
	protected final int stageN;
	
	
	// TODO to be encapsulated:
	private Bitmap orig;
	/**
	 * Output bitmap reused across steps. Because the reference is soft, the collector may clear
	 * it, so each reuse checks get() for null and reallocates.
	 */
	SoftReference<Bitmap> out_bmp;
	/**
	 * Source pixels as an int array. The first third-party step that needs them fills it lazily,
	 * and it is kept for later steps.
	 */
	int[] src = null;
	

	EffectsStage(Config config, Results sr,PhotoWorkload pw, int stageN, StageBase prev) {
		super(sr, pw, prev);
		
		// Fixed to false, so the memory log and the per-save metric names below are always
		// produced.
		GOLDEN = false;
		FILTER_ROUNDS = config.FILTER_ROUNDS;
		FILTER_ROUNDS_NOPARAM = config.FILTER_ROUNDS_NOPARAM;
		ENABLE_DUMP = config.ENABLE_DUMP;
		DELAY_AFTER_FILTER_MS = config.DELAY_AFTER_FILTER_MS;
		DELAY_AFTER_LOAD_MS = DELAY_AFTER_FILTER_MS;  // same value
		DELAY_AFTER_SAVE_MS = DELAY_AFTER_LOAD_MS;  // and this too
		SKIP_SAVE = config.SKIP_SAVE;
		ASSETS_PATH = config.ASSETS_PATH;
		PHASED_EFFECTS = config.PHASED_EFFECTS;
		
		this.stageN = stageN;
	}
	
	/**
	 * Immutable description of a stage: the asset file to load and the ordered steps to run on it.
	 */
	protected static class StageParams {
		public final String filename;
		public final ImmutableList<AnyStep> steps;
		
		public StageParams(String filename, AnyStep ... steps) {
			this.filename = filename;
			
			ImmutableList.Builder<AnyStep> builder = new ImmutableList.Builder<AnyStep>();
			
			for (AnyStep step : steps)
				builder.add(step);
			
			this.steps = builder.build();
		}
	}
	
	protected abstract StageParams getBehaviour();
	
	/**
	 * Called once per effect step, after the renderer has initialised the effect and before its
	 * timed rounds.
	 */
	protected void prepareParamsFor(String filename, EffectStep step) {
		// default no-op
	}
	
	/**
	 * Every exit returns null, whether the steps finished or cancellation was seen at a
	 * checkpoint.
	 */
	protected @Override String run2() throws Exception {
		final StageParams b = getBehaviour();
		final String filename = b.filename;
		final ImmutableList<AnyStep> steps = b.steps;
		final Resources R = workload.getResources();
		final Renderer mRenderer = workload.mRenderer;
		
		if (!GOLDEN)
			Common.LogMemory(String.format(ROOT, "stage %d", stageN), Log);
		
		
		// step 0 - load
		final TimeStamp stamp_step_load = new TimeStamp();
		{		
			orig = Common.getBitmapFromAsset(workload,
					ASSETS_PATH, filename, null, 1, Log);
			
		}
		// Load time covers only the asset decode, which happens before the progress update.
		final float T_load_forko = stamp_step_load.since_ms();
		
		final int BMP_W = orig.getWidth();
		final int BMP_H = orig.getHeight();

		// state to GUI
		workload.progressUI.update(
				workload.R_progress_msg(workload.R_progress_loading_image(stageN, workload.picturesTotal_UI)),
				false);
		
		// TODO the timing is not quite right here
		if (isCancelled())
			return null;
		
		// step 1 - display orig
		{
			mRenderer.requestRender_original_wait(orig, true);
		}
		// measured from the load stamp, minus the load time
		final float T_display_forko = stamp_step_load.since_ms() - T_load_forko;
		
		
		
		// Figure out which is the last step that needs the original
		final int lastNeedsOrigIndex;
		{
			// Stays -1 when no render or third-party step exists, so the original is released
			// before step 0. For example, steps [Effect, Render, Save] give 1, and the original is
			// recycled at the start of step 2.
			int lastNeedsOrigIndex_ = -1;
			
			for (int i=0; i<steps.size(); i++) {
				final AnyStep step = steps.get(i);
				if (step instanceof RenderStep ||
				    step instanceof ThirdPartyStep)
					lastNeedsOrigIndex_ = i;
			}
			
			Log.t("Last step that needs ORIG: " + lastNeedsOrigIndex_);
			lastNeedsOrigIndex = lastNeedsOrigIndex_;
		}
		
		
		
		final long T_start_delay_ms = System.currentTimeMillis();
		{
			res.addPart(PcmaResultTypes.PCMA_PHOTO_EDITING_LOAD, T_load_forko);
			res.addPart(PcmaResultTypes.PCMA_PHOTO_EDITING_DISPLAY, T_display_forko);
			
			// The wait subtracts the time already spent recording results, so the pause after
			// loading totals about DELAY_AFTER_LOAD_MS.
			if (!waitAndCheckForCancelled(DELAY_AFTER_LOAD_MS - (System.currentTimeMillis()-T_start_delay_ms)))
				return null;
		}
		
		
		// kept across steps, so a save step reuses the name of the preceding effect
		String name = null;
		
		for (int stepN=0, SZ = steps.size(); stepN<SZ; stepN++) {
			final AnyStep step = steps.get(stepN);
			final AnyStep nextStep = (stepN+1 < SZ) ? steps.get(stepN+1) : null;
			final boolean step_is_SAVE_STEP = step == SaveStep.SAVE_STEP;
			final boolean nextStep_is_SAVE_STEP = (nextStep==SaveStep.SAVE_STEP);
			
			// Drop original if not needed anymore
			if (orig != null) {
				if (lastNeedsOrigIndex < stepN) {
					Log.d("Releasing ORIG on round " + stepN);
					orig.recycle();
					orig = null;
				}
			}
			
			// Drop output if not needed anymore
			if (out_bmp != null) {
				// Only render and third-party steps read the output, so it uses the same cut-off
				// as the original.
				if (lastNeedsOrigIndex < stepN) {
					Log.d("Releasing OUT on round " + stepN);
					final Bitmap bitmap = out_bmp.get();
					if (bitmap != null)	// it may have been garbage colected
						bitmap.recycle();
					out_bmp = null;
				}
			}
			
			
			// Parsed as !((!save && (!dump || nextSave)) || SKIP_SAVE). With SKIP_SAVE off, a save
			// step always saves, and an effect step saves only when dumping is on and the next
			// step is not a save step. For example, Effect then SAVE_STEP with dumping on gives
			// false for the effect, so the save step writes the image once.
			boolean do_save = !(!step_is_SAVE_STEP && (!ENABLE_DUMP || nextStep_is_SAVE_STEP) || SKIP_SAVE);
			String longLog = null;
			String log = null;
			String shortname = null;
			
			// step 2.1 - execute the effect
			if (!step_is_SAVE_STEP) {
				shortname = step.shortName_UI(R);
				// Kept after this iteration, so a following save step files its output under this
				// step's name.
				name = step.logName(false);
				longLog = step.logName(true);
				
				log = longLog + "_";
				final ResultType resultType = step.getArielleResultType();
				final float T_create_forko;
				final float T_release_forko;
				
				if (step instanceof EffectStep) {				
					final EffectStep effect = (EffectStep)step;
					
					{
						T_create_forko = mRenderer.initEffect_any(effect).get_ms().inner_ms;
					}
					
					prepareParamsFor(filename, effect);
					
					// Parameterized tuners run FILTER_ROUNDS rounds and all others run
					// FILTER_ROUNDS_NOPARAM.
					final int ROUNDS = effect.hasParameterizedTuner() ? FILTER_ROUNDS : FILTER_ROUNDS_NOPARAM;
					for (int j=0; j<ROUNDS; j++) {
						
						final TimeStamp ST_onC = new TimeStamp();
						{
							// With PHASED_EFFECTS the parameter ramps up to 1 across the rounds:
							// ROUNDS 4 gives 0.25, 0.5, 0.75 and 1.0. Otherwise every round uses
							// 1.
							final float param;
							
							// OpenGL shader param 
							if (PHASED_EFFECTS)
								param = (j+1) / ((float) ROUNDS) ;
							else
								param = 1;						
							
							// return value unused in this case
							mRenderer.requestRender_effect_wait(effect, param, true);
						}
						final float _SINCE = ST_onC.since_ms();
						
						final float T_negotiated = mRenderer.timing_rendering_delayed_ms;
						final float T_piping = mRenderer.timing_piping_done_ms; 
						
						// QA - standard stuff
						Common.QA_assert(_SINCE > T_piping, Log);
						// Checks that the timings nest: total wait exceeds piping time, and piping
						// time exceeds negotiation time.
						Common.QA_assert(T_piping > T_negotiated, Log);
						
						// A GL thread switch of 0.4 ms or more is logged and is also stored as a
						// per-round warning result named after the step and round.
						if (T_negotiated >= 0.4f) {
							Log.w(String.format(ROOT,
								"Switching to GL thread took long: %.3f ms (>= %.3f ms)",
								T_negotiated, 0.4f));
							
							res.add(longLog + (j+1) + "_" + "RENDERDELAY_WARN", "ms", T_negotiated, DIGITS_3);
						}
						
						
						final float T_gl_finish = mRenderer.timing_finish_ms;
						// Negative finish times are not logged.
						if (T_gl_finish >= 0) {
							// TODO >= 0.4f threshold ok?
							if (T_gl_finish >= 0.4f)
								Log.w(String.format(ROOT,
									"Clearing GL pipeline took unusually long: %.3f ms (>= %.3f ms)",
									T_gl_finish, 0.4f));
							
							Log.d(String.format(ROOT, "glFinish() call took: %.3f ms", T_gl_finish));
						}
						
						// Each round's wall time is added as a part of the step's result type.
						res.addPart(resultType, _SINCE);
						
						
						// The progress UI advances once per step, on its first round.
						if (j == 0) {
							// TODO separarate last effect?
							final String iconLabel;
							if (step.getArielleResultType() == PcmaResultTypes.PCMA_PHOTO_EDITING_RED_EYE)
								iconLabel = workload.R_progress_red_eye_correction;
							else
								iconLabel = workload.R_progress_effect(shortname);
							
							workload.progressUI.update(workload.R_progress_msg(iconLabel), true);
						}
					}
					if (isCancelled())
						return null;
					
					
					{
						T_release_forko = mRenderer.releaseEffect_any().get_ms().inner_ms;
					}
				} else if (step instanceof RenderStep) {
					final RenderStep tuner = (RenderStep)step;
					final RenderScript rs = workload.getRSContext();
					
					// Render steps read the original, and lastNeedsOrigIndex keeps it alive up to
					// the last such step.
					Common.QA_assert(orig != null, Log);
					
					// Without a RenderScript context the step is not run. Create and release are
					// set to -1 so the accumulation below skips them.
					if (rs != null) {
						final int out_w = (int)(BMP_W * renderscriptScalingF);
						final int out_h = (int)(BMP_H * renderscriptScalingF);
						
						{
							final TimeStamp creating = new TimeStamp();
							{
								tuner.create(rs);
							}
							T_create_forko = creating.since_ms();
						}
						
						
						final int ROUNDS = FILTER_ROUNDS;
						// Reuses an output bitmap left by an earlier step if the collector has not
						// cleared it.
						if (out_bmp == null || out_bmp.get() == null)
							out_bmp = new SoftReference<Bitmap>(Bitmap.createBitmap(out_w, out_h, Bitmap.Config.ARGB_8888));
							
						final Bitmap out_filter_bmp = out_bmp.get();
						for (int j=0; j<ROUNDS; j++) {
							final float param;
							
							if (PHASED_EFFECTS) {
								param = (j+1) / ((float) ROUNDS);
							} else
								param = 1;
							
							final TimeStamp apply_timer = new TimeStamp();
							{
								tuner.apply(rs, orig, out_filter_bmp, param, 1);
							}
							
							
							if (isCancelled())
								return null;
							
							// state to UI
							mRenderer.requestRender_result_wait(out_bmp.get(), step, true);
							
							// The round time covers both the apply and the display of the result.
							final float T = apply_timer.since_ms();

							// Steps without a result type get a separate named result per round;
							// round 2 is named "RenderScript" + longLog + "2".
							if (resultType == null)
								res.add("RenderScript" + longLog + (j+1), "ms", T);  // TODO move to accumulation at the end
							else
								res.addPart(resultType, T);
							
							if (j == 0) {
								final String progressMsg = workload.R_progress_msg(workload.R_progress_effect(shortname));
								workload.progressUI.update(progressMsg, true);
							}
						}
						
						
						final TimeStamp release_timer = new TimeStamp();
						{
							tuner.release();
						}
						T_release_forko = release_timer.since_ms();
					} else {
						String msg = longLog + " (SKIPPED)";
						msg = workload.R_progress_msg(msg);
						workload.progressUI.update(msg, true);
						
						// TODO skip saving for this step?
						
						// these will be skipped further down
						T_release_forko = -1;
						T_create_forko = -1;
					}
				} else if (step instanceof ThirdPartyStep) {
					final ThirdPartyStep tuner = (ThirdPartyStep)step;
					
					// Crop and rotate steps do not trigger the int-array copy of the original.
					// Once filled, src is shared by all later third-party steps.
					if (src == null && !(tuner instanceof ThirdPartyStep.CropThirdPartyStep) && !(tuner instanceof ThirdPartyStep.RotateAndroidStep)) {
						Log.d("Allocating source");
						src = AndroidUtils.bitmapToIntArray(orig);
					}
					
					final TimeStamp creating = new TimeStamp();
					{
						tuner.create();
					}
					T_create_forko = creating.since_ms();
					
					final int ROUNDS = FILTER_ROUNDS;
					
					// Get the output up and running
					final boolean isCrop = (tuner instanceof ThirdPartyStep.CropThirdPartyStep);
					// Crop writes into a fixed 1600x1600 bitmap that replaces any shared output.
					// It is recycled after the rounds, so the next step reallocates the output at
					// full image size.
					if (isCrop) {
						try {
							if (out_bmp != null) {
								final Bitmap bitmap = out_bmp.get();
								if (bitmap != null)
									bitmap.recycle();
								out_bmp = null;
							}
						} catch (NullPointerException npe) {
							// ignore
						}
						
						// TODO hardcoded maximum crop result size
						out_bmp = new SoftReference<Bitmap>(Bitmap.createBitmap(1600, 1600, Bitmap.Config.ARGB_8888));
					} else {
						try {
							if (out_bmp == null || out_bmp.get() == null)
								out_bmp = new SoftReference<Bitmap>(Bitmap.createBitmap(BMP_W, BMP_H, Bitmap.Config.ARGB_8888));
						} catch (NullPointerException npe) {
								out_bmp = new SoftReference<Bitmap>(Bitmap.createBitmap(BMP_W, BMP_H, Bitmap.Config.ARGB_8888));
						}
					}
					
					final Bitmap out_filter_bmp = out_bmp.get();
					
					for (int j=0; j<ROUNDS; j++) {
						final float param;
						
						if (PHASED_EFFECTS) {
							param = (j+1) / ((float) ROUNDS);
						} else
							param = 1;
						
						
						final TimeStamp apply_timer = new TimeStamp();
						final Bitmap output_objref;
						{
							output_objref = tuner.apply(orig, param, out_filter_bmp, src);
						}
						
						
						if (isCancelled())
							return null;
						
						// state to UI
						mRenderer.requestRender_result_wait(output_objref, step, true);
						
						// If apply returned a bitmap other than the one passed in, that bitmap is
						// recycled every round after it has been shown.
						if (output_objref != out_filter_bmp)
							output_objref.recycle();
						
						final float T = apply_timer.since_ms();

						if (resultType == null)
							res.add("ThirdParty" + longLog + (j+1), "ms", T);  // TODO move to accumulation at the end
						else
							res.addPart(resultType, T);
						
						if (j == 0) {
							final String progressMsg = workload.R_progress_msg(workload.R_progress_effect(shortname));
							workload.progressUI.update(progressMsg, true);
						}
					}
					
					if (isCrop) {
						if (out_bmp != null) {
							final Bitmap bitmap = out_bmp.get();
							if (bitmap != null)
								bitmap.recycle();
						}
						out_bmp = null;
					}
					
					final TimeStamp release_timer = new TimeStamp();
					{
						tuner.release();
					}
					T_release_forko = release_timer.since_ms();
				} else
					throw Log.f("Unexpected step: " + step);
				
				// Results accumulation and QA
				{
					// A create time of -1 marks a skipped RenderScript step, and then neither
					// create nor release is recorded.
					if (T_create_forko >= 0) {
						res.add(log+"create", "ms", T_create_forko);
						res.add(log+"release", "ms", T_release_forko);
					}
					
					if (resultType != null)
						res.checkConsistencyOfParts(resultType, Log);
				}
				
				// Every executed step is followed by the configured filter delay.
				if (!waitAndCheckForCancelled(DELAY_AFTER_FILTER_MS))
						return null;
			}
			
			
			// step 2.2 - save/rerender
			if (do_save) {
				final String progressMsg = workload.R_progress_msg(workload.R_progress_saving);
				workload.progressUI.update(progressMsg, PROGRESS_ON_SAVE);
				
				// N of channels for input to BMP
				final int FROM_OPENGL_AND_SAVE = 4;
				
				final TimeStamp ST_allocTex = new TimeStamp();
				// Four bytes per pixel, matching ARGB_8888. A 1000x800 image needs 3,200,000
				// bytes, held in a direct little-endian buffer.
				final int bb_size = BMP_W * BMP_H * FROM_OPENGL_AND_SAVE;
				final ByteBuffer bb = ByteBuffer.allocateDirect(bb_size).order(ByteOrder.LITTLE_ENDIAN);
				final float T_allocTex_forko = ST_allocTex.since_ms();
				
				final float T_tex2buf_forko;
				{
					// The renderer copies its current output texture into bb, and the outer timing
					// is used.
					T_tex2buf_forko = mRenderer.getOutputTexture_any(bb).get_ms().outer_ms;
				}
				
				
				final float T_buf2bmp_forko;
				final float T_bmp2file_forko;
				
				{
					// buffer to bitmap
					final TimeStamp ST_buf2bmp = new TimeStamp();
					Bitmap hr_bmp = null;
					final File file;
					try {
						
						// A new bitmap of the source size receives the pixels. The finally block
						// recycles it whether or not the save throws.
						hr_bmp = Bitmap.createBitmap(BMP_W, BMP_H, Bitmap.Config.ARGB_8888);
						hr_bmp.copyPixelsFromBuffer(bb);
						
						T_buf2bmp_forko = ST_buf2bmp.since_ms();

						
						// The file is named after the most recent non-save step.
						file = Common.saveBitmap(workload,
								hr_bmp, "effects_" + name, ENABLE_DUMP, Log);
						
						// Write time is the time since ST_buf2bmp minus the buffer-to-bitmap
						// share.
						T_bmp2file_forko = ST_buf2bmp.since_ms() - T_buf2bmp_forko;
					} catch (Exception e) {
						throw e;
					} finally {
						if (hr_bmp != null)
							hr_bmp.recycle();
					}
					
					// Only explicit save steps record metrics: the fetch part is tex2buf plus
					// buf2bmp, and the save part is bmp2file. Saves triggered by dumping after an
					// effect write the file but record nothing.
					if (step_is_SAVE_STEP) {
						if (!GOLDEN) {
							final String NAME;
							
							// log is assigned only on non-save iterations, so on a save step it is
							// null and the prefix becomes the long names of all steps joined,
							// followed by "_".
							if (log == null) {
								final StringBuffer sb = new StringBuffer();
								for (AnyStep step_ : steps) {
									if (step_ != null)
										sb.append(step_.logName(true));
								}
								sb.append("_");
								NAME = sb.toString();
							} else
								NAME = log;
							
							
							res.add(String.format(NAME + "alloc"), "ms", T_allocTex_forko);
							res.add(String.format(NAME + "tex2buf"), "ms", T_tex2buf_forko);
							res.add(String.format(NAME + "buf2bmp"), "ms", T_buf2bmp_forko);
							res.add(String.format(NAME + "bmp2fil"), "ms", T_bmp2file_forko);
						}
						
						// TODO do not add buf2bmp to fetch?
						res.addPart(PcmaResultTypes.PCMA_PHOTO_EDITING_FETCH,
								T_tex2buf_forko + T_buf2bmp_forko);
		
						// TODO add read+close cancellation points
						res.addPart(PcmaResultTypes.PCMA_PHOTO_EDITING_SAVE,
								T_bmp2file_forko);
					}
					
					
					// cleanup
					if (!ENABLE_DUMP) {
						// Without dumping, the file exists only to time the write and is deleted
						// afterwards.
						file.delete();
					}
				}
				
				// Wait, that the IO operations don't happen too often
				// TODO do not delay on last step (on all stages with save)
				if (step_is_SAVE_STEP)
					if (!waitAndCheckForCancelled(DELAY_AFTER_SAVE_MS))
						return null;
			}
		}
		
		
		// Final release for stages whose last step still used the original or the output.
		if (orig != null) {
			orig.recycle();
			orig = null;
		}
		if (out_bmp != null) {
			final Bitmap bitmap = out_bmp.get();
			if (bitmap != null)
				bitmap.recycle();
			out_bmp = null;
		}
		
		
		System.gc();
		
		return null;
	}
	
	/**
	 * Releases the same bitmaps as the end of run2. The fields are set to null, so a repeated call
	 * only requests collection.
	 */
	@Override
	protected void cleanup() {
		if (orig != null) {
			Log.t("*** Bitmap recycled");
			orig.recycle();
			orig = null;
		}
		
		if (out_bmp != null) {
			final Bitmap bitmap = out_bmp.get();
			if (bitmap != null)
				bitmap.recycle();
			out_bmp = null;
		}
		
		System.gc();
	}
	
	/**
	 * Counts the progress updates the steps advance: one per non-save step, and one per save step
	 * as well only when PROGRESS_ON_SAVE is set. For example, [Effect, Save, Render, Save] gives
	 * 2.
	 */
	@Override protected int getProgressStepsMine_UI() {
		final StageParams b = getBehaviour();
		
		if (!PROGRESS_ON_SAVE) {
			int result = 0;
			for (AnyStep step : b.steps) {
				if (step != SaveStep.SAVE_STEP)
					result++;
			}
			return result;
		} else
			return b.steps.size();
	}
}
