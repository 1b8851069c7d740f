/*
 * Drives a GLSurfaceView so that a worker thread can show bitmaps and run Android media effects on
 * the GL thread, blocking until each frame is done. The requestRender_*_wait methods pass one
 * input through volatile fields, create a one-shot latch, flag the cycle as valid and request a
 * render. onDrawFrame then either uploads an original into texture 0, uploads a result bitmap into
 * texture 1, or applies the current effect from texture 0 into texture 1. It draws, records
 * timings and opens the latch. Effect setup, readback and teardown are queued to the GL thread
 * through TimingFuture, and GL-thread failures are kept in mOpenGLError and rethrown to the
 * waiting worker.
 */
package com.nornetec.gypsum.phototest;

import android.graphics.Bitmap;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.media.effect.EffectFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.nornetec.gypsum.phototest.aosp.GLToolbox;
import com.nornetec.gypsum.phototest.aosp.TextureRenderer;
import com.nornetec.gypsum.phototest.helpers.Logger;
import com.nornetec.gypsum.phototest.helpers.TimeStamp;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Renderer implements GLSurfaceView.Renderer {
	private final static Logger Log = new Logger(Renderer.class);

    /**
     * Once set, every GL callback returns early and every later requestRender_wait throws with
     * this text.
     */
    public volatile String mOpenGLError = null;

	//------------------------
	private final GLSurfaceView mGLView;
	/**
	 * Only one of these three inputs is non-null per request, and onDrawFrame checks them in this
	 * order: original, then result, then effect.
	 */
	private volatile Bitmap mOrigBitmap = null;
	private volatile Bitmap mResultBitmap = null;
	private volatile EffectStep mCurrentEffectWrap = null;
	private volatile float mEffectPhase;
	private volatile boolean mUseFinish;

	/**
	 * True only between a worker's request and the frame that serves it, so redraws the system
	 * triggers on its own do no work.
	 */
	private volatile boolean validRenderCycle = false;
	private volatile TimeStamp renderStartStamp;
    public volatile int maxTextureSize = 0;

	//Timings
    public volatile float timing_bmp2tex_ms;
    /**
     * Milliseconds from the request until drawing was issued; timing_finish_ms is the extra
     * glFinish time, or -1 when glFinish is skipped.
     */
    public volatile float timing_piping_done_ms;
	public volatile float timing_finish_ms;
	public volatile float timing_rendering_delayed_ms;
	/**
	 * Time spent inside onDrawFrame on the GL thread, handed back as the inner half of a
	 * TimingPair.
	 */
	private volatile float render_inner_ms;

	//GL things - thread restricted
	private EffectContext mEffectContext_gl;
	private EffectFactory factory_gl;
	private Effect mEffect;
	private TextureRenderer mTextureRenderer_gl = null;
    /**
     * Index 0 holds the uploaded original and index 1 the effect output or uploaded result; 0
     * means no texture allocated.
     */
    private final int[] mTextures = {0,0};
	/**
	 * The first skipped frame is not logged, so a count of 3 logs "(2)".
	 */
	private int rogue_count = 0;

	/**
	 * Hardware reporting a smaller GL_MAX_TEXTURE_SIZE fails in onSurfaceCreated.
	 */
	private final int TEXSIZE_REQUIRED_FROM_HW = 2048;		
    private final boolean FULL_SCREEN;
    private final boolean LOG_OPENGL;
	/**
	 * Count of 1, created per request by the worker, opened by onDrawFrame, and set back to null
	 * by the worker once it wakes.
	 */
	private CountDownLatch renderGate;
    /**
     * Width and height are taken from the latest original bitmap and reused by effect apply and
     * readback.
     */
    private volatile int mWidth;
    private volatile int mHeight;


    public Renderer(GLSurfaceView glView, Config config) {
		mGLView = glView;
		FULL_SCREEN = config.FULL_SCREEN;
		LOG_OPENGL = config.LOG_OPENGL;
	}

	
	//====================================================================
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig p_config) {
		// We are now in the GL thread
		Log.d("GL thread: "+Thread.currentThread().getId());
		try {
			IntBuffer rets=IntBuffer.allocate(1);
			gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, rets);
			maxTextureSize = rets.get(0);
			// Returning here leaves the effect context and texture renderer null; the error makes
			// the later callbacks skip them.
			if (maxTextureSize < TEXSIZE_REQUIRED_FROM_HW) {
				mOpenGLError = String.format("GL_MAX_TEXTURE_SIZE too small: %d < %d", maxTextureSize, TEXSIZE_REQUIRED_FROM_HW);
				return;
			}

			//Get pieces you need
			mEffectContext_gl = EffectContext.createWithCurrentGlContext();
	        factory_gl = mEffectContext_gl.getFactory();

			mTextureRenderer_gl = new TextureRenderer(FULL_SCREEN);

		} catch (Exception e) {
			mOpenGLError = "Exception in GLthread onSurfaceCreated(): "+e.getMessage();
		}		
	}

	//--------------------------------------------------------
	@Override
	public void onSurfaceChanged(GL10 gg, int width, int height) {
		// Also guards against mTextureRenderer_gl being null after a failed onSurfaceCreated.
		if (mOpenGLError != null) return;

		try {
			mTextureRenderer_gl.updateViewSize(width, height);
		} catch (Exception e) {
			mOpenGLError = "Exception in GLthread onSurfaceChanged(): "+e.getMessage();
		}		
	}
	//====================================================================



	//====================================================================
	@Override
	public void onDrawFrame(GL10 g) {
		if (mOpenGLError != null) return;

		try {
			// Frames not asked for by requestRender_wait are counted and skipped without touching
			// the latch.
			if (false == validRenderCycle) {
				rogue_count++;
				if (rogue_count > 1)
					Log.w(String.format("GL: ROGUE 'onDrawFrame()' render cycle detected and ignored (%d)", rogue_count-1));
				return;
			}
			Common.QA_assert(renderGate != null, Log);
			// Measures how long the GL thread took to pick up the request after requestRender.
			this.timing_rendering_delayed_ms = renderStartStamp.since_ms();
		
			//Local copies
			final float rendering_delayed_ms = this.timing_rendering_delayed_ms;
			final TimeStamp t0 = new TimeStamp();
			final boolean LOG_GL = LOG_OPENGL;
			final String effect_name = (mCurrentEffectWrap != null ? mCurrentEffectWrap.logName(false) : "");

			if (LOG_GL)
				Log.t(String.format("GL: onDrawFrame() entered (%.3f ms delay switching threads) %s", rendering_delayed_ms,
						(mOrigBitmap != null ? "BUF" : "")));
			//------------
			if (rendering_delayed_ms > 2.0f)
				Log.w(String.format("Rendering delayed: %.3f ms (%s)", rendering_delayed_ms, effect_name));
			//------------
			//Action
			EffectStep effectStep = mCurrentEffectWrap;
			final int w = mWidth; 
			final int h = mHeight;
			// An original bitmap starts a new image: its size becomes the texture size and both
			// texture names are replaced.
			if (mOrigBitmap != null) {	
				//Initialize with new size if image size changed
				mTextureRenderer_gl.updateTextureSize_gl(w, h);

				//Load new bitmap into a texture resource on the GPU
				final TimeStamp t = new TimeStamp();
				GLToolbox.checkGlError("(prior errors)");

				//Use new textures for every new image
				GLES20.glDeleteTextures(2, mTextures, 0); //zero names are silently ignored
				mTextures[0] = 0;
				mTextures[1] = 0;
				GLES20.glGenTextures(2, mTextures, 0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
				// The texture takes its size and pixels from the bitmap; texture 1 is only
				// generated here and later filled by the effect or a result upload.
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mOrigBitmap, 0);
				GLToolbox.initTexParams();
				GLToolbox.checkGlError("bitmap->texture");

				timing_bmp2tex_ms = t.since_ms();
				//Draw original frame to screen and exit quickly
				mTextureRenderer_gl.renderTexture_gl(mTextures[0], false);
			} else if (mResultBitmap != null) {
                // Reuses texture 1 from the last original upload, so an original must be rendered
                // before any result.
                Common.QA_assert(mTextures[0] != 0 && mTextures[1] != 0, Log);

                final TimeStamp t = new TimeStamp();
                GLToolbox.checkGlError("(prior errors)");

                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[1]);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mResultBitmap, 0);
                GLToolbox.initTexParams();
                GLToolbox.checkGlError("bitmap->texture");

                timing_bmp2tex_ms = t.since_ms();
                //Draw result frame to screen and exit quickly
                mTextureRenderer_gl.renderTexture_gl(mTextures[1], false);

            } else {
                // Needs an effect created through initEffect_any and an original already in
                // texture 0.
                Common.QA_assert(effectStep != null, Log);
                Common.QA_assert(mEffect != null, Log);

				//Normal operation: run the picture through the filter pipe!
				final TimeStamp t = new TimeStamp();

				
				//Set parameters in the selected effect
				EffectStep.EffectTuner tuner = effectStep.getTuner();
				// With no tuner, the effect keeps whatever parameters it had.
				if (tuner != null)
					tuner.tune_GL(mEffect, mEffectPhase);
				if (LOG_GL) Log.t(String.format("GL: > after param setting: %.3f",t.since_ms()));
				
				//Run picture through the filter effect

				int retries = 0;
				boolean runs_ok = false;
				// The first failure sets retries to 1, logs and calls apply again; a second
				// failure makes it 2 > 1 and throws to the outer catch, which records the error
				// and opens the latch.
				while (false == runs_ok) {
					try { 
						//Normal operation
						mEffect.apply(mTextures[0], w, h, mTextures[1]);
						if (LOG_GL) Log.t(String.format("GL: > after effect apply: %.3f",t.since_ms()));
						runs_ok = true;
					} catch (java.lang.Exception e) { 
						//Retry once, give up if it fails again
						if (++retries > 1) {
							throw Log.f(String.format("GL: Effect.apply() failed (%s) and retries didn't help.", effect_name), e);
						}
						Log.w(String.format("GL: Effect.apply() failed (%s) - going to recreate the filter and RETRY: ", effect_name),e);
					}				
				}
				if (retries > 0) {
					Log.i("GL: Effect.apply() retry worked, carrying on. :)");
				}

				mTextureRenderer_gl.renderTexture_gl(mTextures[1], false);
				if (LOG_GL) Log.t(String.format("GL: > after effect render: %.3f",t.since_ms()));
			}

			// Measured from the request stamp, so it includes the thread-switch delay.
			timing_piping_done_ms = renderStartStamp.since_ms();

			// glFinish blocks until the GPU has executed all commands; without it the timing
			// covers only command submission.
			if (mUseFinish) {
				GLES20.glFinish();
				timing_finish_ms = renderStartStamp.since_ms() - timing_piping_done_ms;
				if (LOG_GL) Log.t(String.format("GL: after glFinish(): %.3f",renderStartStamp.since_ms()));
			} else { 
				timing_finish_ms = -1;
			}
			// Taken from t0, so it leaves out the thread-switch delay counted in the outer time.
			render_inner_ms = t0.since_ms(); //Should be smaller than render_total since topmost and bottommost timestamps contain call and return paths
			//--------------------
			if (LOG_GL)
				Log.t(String.format("GL: onDrawFrame() letting worker pass: %.3f", renderStartStamp.since_ms()));


			// Cleared before opening the latch, so any redraw after the worker resumes is skipped
			// as unrequested.
			validRenderCycle = false;
			renderGate.countDown();

		} catch (Exception e) {
			mOpenGLError = "Exception in GLthread onDrawFrame(): "+e.getMessage();
			//Let the waiting worker see the error instead of blocking forever
			validRenderCycle = false;
			// Read once into a local so the null check and countDown use the same latch even if
			// the worker clears the field.
			CountDownLatch gate = renderGate;
			if (gate != null) gate.countDown();
		}		
	}

	//====================================================================
	static class TimingPair
	{
		/**
		 * Outer is the caller's wall time, including thread switching; inner is the time on the GL
		 * thread. The constructor asserts that outer is at least inner.
		 */
		public final float outer_ms;
		public final float inner_ms;
		
		TimingPair(float outer, float inner)
		{
			outer_ms = outer;
			inner_ms = inner;
			Common.QA_assert(outer_ms >= inner_ms, Log);
		}
	}


    private TimingPair requestRender_wait(Bitmap origBitmap, Bitmap resultBitmap, EffectStep wrap,
                                          float phase, boolean useFinish, String description) throws RuntimeException {
        // Counts the non-null inputs, e.g. (bitmap, null, null) gives 1 + 0 + 0 = 1.
        Common.QA_assert(1 == ((origBitmap != null ? 1 : 0) + (resultBitmap != null ? 1: 0) + (wrap != null ? 1 : 0)), Log);

        // The size is stored even when an earlier error will skip the render.
        if (origBitmap != null) {
            //Resolution change? Get new size from the demanding thread, which has new bitmap loaded in memory
            mWidth = origBitmap.getWidth();
            mHeight = origBitmap.getHeight();
        }

        TimingPair tp = null;
        // After an error nothing is handed over, and the method goes straight to the throw below.
        if (mOpenGLError == null) {
		//Hand the parameters over to the GL thread
		mOrigBitmap = origBitmap;
        mResultBitmap = resultBitmap;
		mCurrentEffectWrap = wrap;
		mEffectPhase = phase;
		mUseFinish = useFinish;

		Log.i(String.format("--- %s ---", description));
		// Only one request may be in flight; a leftover latch means an earlier request never
		// cleared it.
		Common.QA_assert(renderGate == null, Log);
		renderGate = new CountDownLatch(1);
		renderStartStamp = new TimeStamp();
		// Set after the latch and stamp are in place, so a frame that sees the flag also sees
		// both.
		validRenderCycle = true;
		mGLView.requestRender();

		//----------
		//Instead of just asking to render... make the request synchronous
		try {
			// Opened by onDrawFrame both on success and from its exception handler.
			renderGate.await();
		} catch (InterruptedException e1) {
			throw Log.f("InterruptedException");
		}
		float outer_ms =  renderStartStamp.since_ms();
		tp = new TimingPair(outer_ms, render_inner_ms);
		//-----------
		//End of render: release the locks
		renderGate = null;
		//Drop references to the inputs
		mOrigBitmap = null;
        mResultBitmap = null;
		mCurrentEffectWrap = null;

		if (LOG_OPENGL) Log.t("worker: passed the gate " + tp.outer_ms);
        }

        // Checked after the wait so that a failure inside this frame reaches the worker as an
        // exception.
        if (mOpenGLError != null) {
            throw new RuntimeException("OpenGL error: "+ mOpenGLError);
        }

		return tp;

	}

    public TimingPair requestRender_original_wait(Bitmap bitmap, boolean useFinish) throws RuntimeException {
        return requestRender_wait(bitmap, null, null, 0.0f, useFinish, "original");
    }

    /**
     * The step only supplies the log name and must not be null.
     */
    public TimingPair requestRender_result_wait(Bitmap bitmap, AnyStep step, boolean useFinish) throws RuntimeException {
        return requestRender_wait(null, bitmap, null, 0.0f, useFinish, step.logName(false));
    }

    //The heavy part
    public TimingPair requestRender_effect_wait(EffectStep wrap, float phase, boolean useFinish) throws RuntimeException {
        return requestRender_wait(null, null, wrap, phase, useFinish, wrap.logName(false));
    }

    //====================================================================
	private void getOutputTexture_GL(ByteBuffer readback_buf) {
		// Draws texture 1 with the flag set, then reads the offscreen framebuffer into
		// readback_buf at mWidth by mHeight.
		mTextureRenderer_gl.renderTexture_gl(mTextures[1], true);
		//--------------------
		//Convert frame buffer contents into the buffer
		Common.FrameToBuffer_GL(mTextureRenderer_gl.getOffscreenFrameBufferID(), mWidth, mHeight, readback_buf);
		//--------------------
	}
	//--------------------------------------------------------
	private void initEffect_GL(EffectStep step) {
		// Only one effect exists at a time, so releaseEffect_any must run before another is
		// created.
		Common.QA_assert(mEffect == null, Log);
		mEffect = factory_gl.createEffect(step.getEffectType());
	}
	//--------------------------------------------------------
	private void releaseEffect_GL() {
		Common.QA_assert(mEffect != null, Log);
		mEffect.release();
		mEffect = null;		
	}
	//--------------------------------------------------------
	private void releaseAll_GL() {
		Log.d("GL: Initiating renderer cleanup");
		//Must run in the GL thread
		//Delete the 2 textures allocated for this context
		GLES20.glDeleteTextures(2, mTextures, 0); //zero names are silently ignored
		mTextures[0] = 0;
		mTextures[1] = 0;

		//Videoeffects - TextureRenderer instance
		if (mTextureRenderer_gl != null) mTextureRenderer_gl.destroy_gl();
		mTextureRenderer_gl = null;
		if (mEffectContext_gl != null) mEffectContext_gl.release();
		mEffectContext_gl = null;
		factory_gl = null;
		Log.d("GL: Renderer cleanup done.");
	}

    //=========================

    public class TimingFuture
	{
		private volatile float gl_ms;
		/**
		 * Taken before the event is queued, so outer time includes queueing delay.
		 */
		private TimeStamp t0_outer;
		private CountDownLatch gate;
		TimingFuture(final Runnable block) {
			gate = new CountDownLatch(1);
			t0_outer = new TimeStamp();
			mGLView.queueEvent(new Runnable() { public void run() {
				TimeStamp t0_inner = new TimeStamp();
				try {
					block.run();
				} catch (Exception e) {
					mOpenGLError = ("Exception in GLthread queued event: " + e.getMessage());
				} finally {
					// Running done in finally opens the latch even when the block throws, so
					// get_ms cannot hang on a failure.
					done(t0_inner.since_ms());
				}
				} });
		}
		private void done(float gl_ms) {
			this.gl_ms = gl_ms;
			gate.countDown();
		}
		public TimingPair get_ms() {
			try {
				gate.await();
			} catch (InterruptedException e1) {
				throw Log.f("Really?", e1);
			}
			return new TimingPair(t0_outer.since_ms(), gl_ms);
		}
	}
	public TimingFuture getOutputTexture_any(final ByteBuffer buf) {
		return new TimingFuture(new Runnable() { @Override public void run() {
			getOutputTexture_GL(buf);
			} } );
	}
	public TimingFuture initEffect_any(final EffectStep wrap) {
		return new TimingFuture(new Runnable() { @Override public void run() {
			initEffect_GL(wrap);
			} } );
	}	
	//-----------------
	public TimingFuture releaseEffect_any() {
		return new TimingFuture(new Runnable() { @Override public void run() {
			releaseEffect_GL();
			} } );
	}
	public TimingFuture releaseAll_any() {
		return new TimingFuture(new Runnable() { @Override public void run() {
			releaseAll_GL();
			} } );
	}
}
