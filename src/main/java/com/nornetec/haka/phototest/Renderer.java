/*
 * Lets a worker thread drive the GL thread one frame at a time and wait for each frame to finish.
 * A request method stores exactly one payload (source bitmap, result bitmap or effect step) in
 * volatile fields, arms a one-shot latch, asks for a render and blocks. onDrawFrame then uploads
 * to texture 0 or texture 1, or applies the effect from texture 0 into texture 1, draws, records
 * timings and opens the latch. Other GL work goes through TimingFuture, whose get_ms blocks until
 * the queued job has run. GL-thread failures are stored in mOpenGLError instead of thrown, and the
 * request path rethrows them on the worker.
 */
package com.nornetec.haka.phototest;

import android.graphics.Bitmap;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.media.effect.EffectFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.nornetec.haka.phototest.aosp.GLToolbox;
import com.nornetec.haka.phototest.aosp.TextureRenderer;
import com.nornetec.haka.phototest.helpers.Logger;
import com.nornetec.haka.phototest.helpers.TimeStamp;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Renderer implements GLSurfaceView.Renderer {
    /**
     * Set only on the GL thread, from a caught exception or a texture-size check; once non-null,
     * onSurfaceChanged and onDrawFrame return at once and requestRender_wait throws.
     */
    public volatile String mOpenGLError = null;

    private static final Logger Log = new Logger(Renderer.class);

    // -- init

    private final boolean LOG_OPENGL;

    private final boolean FULL_SCREEN;

    private final GLSurfaceView mGLView;

    public Renderer(GLSurfaceView mGLView, Config cfg) {
        this.mGLView = mGLView;
        this.FULL_SCREEN = cfg.FULL_SCREEN;
        this.LOG_OPENGL = cfg.LOG_OPENGL;
    }

    // -- public interface

    private volatile Bitmap mOrigBitmap = null;
    private volatile Bitmap mResultBitmap = null;
    private volatile EffectStep mCurrentEffectWrap = null;
    private volatile float mEffectPhase;
    /**
     * Updated only when an original bitmap is sent, so result and effect frames and
     * getOutputTexture_GL reuse the size of the last original upload.
     */
    private volatile int mWidth, mHeight;
    /**
     * True only from arming the gate until onDrawFrame finishes that request; frames drawn while
     * it is false are skipped as rogue.
     */
    private volatile boolean validRenderCycle = false;
    /**
     * One latch per request, null between requests; a new request asserts the old one was cleared.
     */
    private CountDownLatch renderGate;
    private volatile TimeStamp t0000;
    public volatile float timing_bmp2tex_ms;
    public volatile float timing_rendering_delayed_ms;
    public volatile float timing_piping_done_ms; // timing for drawing to texture part
    public volatile float timing_finish_ms;
    private volatile boolean mUseFinish;
    /**
     * GL-thread time of the last handled frame, or 0 if it failed; read by the worker after the
     * gate opens.
     */
    private volatile float render_inner_ms;

    private TimingPair requestRender_wait(Bitmap orig_bmp,
                                          Bitmap result_bmp,
                                          EffectStep ew,
                                          float phase, boolean mUseFinish,
                                          String log_name) throws RuntimeException {
        // parameter sanity, exactly one of these should be set
        Common.QA_assert((orig_bmp != null? 1 : 0) + (result_bmp != null? 1 : 0)
                + (ew != null? 1 : 0) == 1, Log);

        if (orig_bmp != null) {
            mWidth = orig_bmp.getWidth();
            mHeight = orig_bmp.getHeight();
        }

        // Checked before arming the gate because, once an error is set, onDrawFrame returns
        // without counting down, and the worker would wait forever.
        if (mOpenGLError != null) throw new RuntimeException("OpenGL error: " + mOpenGLError);
        mOrigBitmap = orig_bmp;
        mResultBitmap = result_bmp;
        mCurrentEffectWrap = ew;
        mEffectPhase = phase;
        this.mUseFinish = mUseFinish;

        Log.i(String.format("--- %s ---", log_name));
        // A non-null gate here would mean an earlier request never finished its cleanup below.
        Common.QA_assert(renderGate == null, Log); // should not be still alive
        renderGate = new CountDownLatch(1);

        // onDrawFrame measures its start delay from this stamp, and the outer time below is
        // measured from it too.
        t0000 = new TimeStamp();

        // Must be set before requestRender so that the frame it triggers is accepted instead of
        // being skipped as rogue.
        validRenderCycle = true;
        mGLView.requestRender();

        try {
            // Opened by onDrawFrame on success, and also from its catch block when a request was
            // pending.
            renderGate.await();
        } catch (InterruptedException e) {
            throw Log.f("InterruptedException");
        }

        float timing_outer_ms = t0000.since_ms();

        TimingPair retval = new TimingPair(timing_outer_ms, render_inner_ms);

        // Clearing the payload fields means a later rogue or stray frame cannot pick up stale
        // bitmaps or effect steps.
        renderGate = null; // destroy
        mOrigBitmap = null; // destroy - to be sure renderer doesn't use it
        mResultBitmap = null; // destroy - to be sure renderer doesn't use it
        mCurrentEffectWrap = null; // destroy - to be sure renderer doesn't use it
        if (LOG_OPENGL) Log.t("worker: passed the gate " + retval.outer_ms);

        // Checked again because onDrawFrame releases the gate even after storing a failure.
        if (mOpenGLError != null) throw new RuntimeException("OpenGL error: " + mOpenGLError);
        return retval;
    }

    /**
     * Outer is the wall time seen by the waiting thread, including thread hand-off; inner is the
     * time spent on the GL thread.
     */
    static class TimingPair {
        public final float outer_ms; // = wall time
        public final float inner_ms; // = GL thread time ... inner_ms <= outer_ms

        TimingPair(float outer_ms, float inner_ms) {
            this.outer_ms = outer_ms;
            this.inner_ms = inner_ms;
            Common.QA_assert(outer_ms >= inner_ms, Log);
        }
    }

    /**
     * Each wrapper passes exactly one payload, satisfying the assertion in requestRender_wait; the
     * phase matters only for effects.
     */
    public TimingPair requestRender_original_wait(Bitmap bmp, boolean useFinish) throws RuntimeException {
        return requestRender_wait(bmp, null, null, 0, useFinish, "original");
    }

    public TimingPair requestRender_result_wait(Bitmap bmp, AnyStep step, boolean useFinish) throws RuntimeException {
        return requestRender_wait(null, bmp, null, 0, useFinish, step.logName(false));
    }

    public TimingPair requestRender_effect_wait(EffectStep ew, float phase, boolean useFinish) throws RuntimeException {
        return requestRender_wait(null, null, ew, phase, useFinish, ew.logName(false));
    }

    /**
     * Draws texture 1 with the flag set, then reads the offscreen framebuffer into buf at the size
     * of the last original upload.
     */
    private void getOutputTexture_GL(ByteBuffer buf) {
        mTextureRenderer_gl.renderTexture_gl(mTextures[1], true);
        Common.FrameToBuffer_GL(mTextureRenderer_gl.getOffscreenFrameBufferID(), mWidth, mHeight, buf);
    }

    private void initEffect_GL(EffectStep ew) {
        // Only one effect is held at a time, so initEffect_any and releaseEffect_any must
        // alternate.
        Common.QA_assert(mEffect == null, Log);
        mEffect = factory_gl.createEffect(ew.getEffectType());
    }

    private void releaseEffect_GL() {
        Common.QA_assert(mEffect != null, Log);
        mEffect.release();
        mEffect = null;
    }

    private void releaseAll_GL() {
        Log.d("GL: Initiating renderer cleanup");
        // Deletes the texture pair, the texture renderer and the effect context; mEffect is not
        // released here.
        GLES20.glDeleteTextures(2, mTextures, 0);
        // Zero ids mark the pair as gone; the result-upload path asserts both are non-zero.
        mTextures[1] = mTextures[0] = 0; // -> mark as deleted

        if (mTextureRenderer_gl != null) mTextureRenderer_gl.destroy_gl();
        mTextureRenderer_gl = null;

        if (mEffectContext_gl != null) mEffectContext_gl.release();
        mEffectContext_gl = null;
        factory_gl = null;
        Log.d("GL: Renderer cleanup done.");
    }

    /**
     * these get executed on the GL thread (queued via queueEvent)
     */
    public TimingFuture getOutputTexture_any(final ByteBuffer out) {
        // The job is queued as soon as the future is built; call get_ms to wait for it.
        return new TimingFuture(new Runnable() {
            public void run() {
                getOutputTexture_GL(out);
            }
        });
    }
    public TimingFuture initEffect_any(final EffectStep ew) {
        return new TimingFuture(new Runnable() {
            public void run() {
                initEffect_GL(ew);
            }
        });
    }
    public TimingFuture releaseEffect_any() {
        return new TimingFuture(new Runnable() {
            public void run() {
                releaseEffect_GL();
            }
        });
    }
    public TimingFuture releaseAll_any() {
        return new TimingFuture(new Runnable() {
            public void run() {
                releaseAll_GL();
            }
        });
    }
    /**
     * The gate and t0_outer field initializers run before the constructor body queues the event,
     * so the latch exists even if the GL thread runs the job immediately.
     */
    public class TimingFuture {
        TimingFuture(final Runnable block) {
            mGLView.queueEvent(new Runnable() {
                public void run() {
                    TimeStamp t0 = new TimeStamp();
                    try {
                        block.run();
                    } catch (Exception e) {
                        // The failure is only recorded; get_ms still returns normally, and the
                        // error surfaces through mOpenGLError and the next requestRender_wait.
                        mOpenGLError = ("Exception in GLthread queued event: " + e.getMessage());
                    } finally {
                        // Counting down in finally means get_ms never hangs on a failed job.
                        done(t0.since_ms());
                    }
                }
            });
        }
        private void done(float since_ms) {
            gl_ms = since_ms;
            gate.countDown();
        }
        /**
         * Can be called more than once because the latch stays open; the outer time keeps growing
         * from construction.
         */
        public TimingPair get_ms() {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw Log.f("Really?", e);
            }
            return new TimingPair(t0_outer.since_ms(), gl_ms);
        }
        private volatile float gl_ms; // should not write, read during gate -> safe
        private CountDownLatch gate = new CountDownLatch(1);
        private TimeStamp t0_outer = new TimeStamp();
    }

    // -- private members (mostly used from GL thread)

    private EffectContext mEffectContext_gl = null;
    private EffectFactory factory_gl;
    private Effect mEffect;
    private TextureRenderer mTextureRenderer_gl = null;
    /**
     * Index 0 holds the uploaded source image; index 1 holds either the effect output or an
     * uploaded result bitmap.
     */
    private final int[] mTextures = new int[]{0, 0};
    public volatile int maxTextureSize = 0;
    private final int TEXSIZE_REQUIRED_FROM_HW = 2048;

    // -- renderer callback

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Log.d("GL thread: " + Thread.currentThread().getId());
        try {
            IntBuffer val = IntBuffer.allocate(1);
            unused.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, val);
            maxTextureSize = val.get(0);
            // If the size is too small, only the error is recorded and the context, factory and
            // renderer stay null; the early returns in later callbacks keep them unused.
            if (maxTextureSize < TEXSIZE_REQUIRED_FROM_HW)
                mOpenGLError = String.format("GL_MAX_TEXTURE_SIZE too small: %d < %d",
                        maxTextureSize, TEXSIZE_REQUIRED_FROM_HW);
            else {
                // Must run here, because the effect context binds to the GL context current on
                // this thread.
                mEffectContext_gl = EffectContext.createWithCurrentGlContext();
                factory_gl = mEffectContext_gl.getFactory();
                mTextureRenderer_gl = new TextureRenderer(FULL_SCREEN);
            }
        } catch (Exception e) {
            mOpenGLError = ("Exception in GLthread onSurfaceCreated(): " + e.getMessage());
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int w, int h) {
        if (mOpenGLError != null) return;
        try {
            mTextureRenderer_gl.updateViewSize(w, h);
        } catch (Exception e) {
            mOpenGLError = ("Exception in GLthread onSurfaceChanged(): " + e.getMessage());
        }
    }

    /**
     * Counts frames drawn with no pending request; the first is silent, and after that each is
     * logged with count minus one, so a third rogue frame logs 2.
     */
    private int rogue_count = 0;
    @Override
    public void onDrawFrame(GL10 unused) {
        if (mOpenGLError != null) return;
        try {
            if (!validRenderCycle) {
                ++rogue_count; // sometimes onDrawFrame() gets called outside of requestRender() ... ignore those
                if (rogue_count > 1)  Log.w(String.format("GL: ROGUE 'onDrawFrame()' render cycle detected and ignored (%d)", rogue_count - 1));
                return;
            } else {
                Common.QA_assert(renderGate != null, Log);
            }

            // this block is getting manually timed
            timing_rendering_delayed_ms = t0000.since_ms();
            // Local copy so the log lines below use the value just measured.
            final float timing_rendering_delayed_ms = this.timing_rendering_delayed_ms;
            TimeStamp t0 = new TimeStamp();

            // get local reference of these, so they wouldn't get nulled by worker thread while being used
            String logName = mCurrentEffectWrap != null? mCurrentEffectWrap.logName(false) : "";

            if (LOG_OPENGL) Log.t(String.format("GL: onDrawFrame() entered (%.3f ms delay switching threads) %s",
                    timing_rendering_delayed_ms, mOrigBitmap != null ? "BUF" : ""));
            // Warns when more than 2 ms passed between the request and the start of the frame.
            if (timing_rendering_delayed_ms > 2)  Log.w(String.format("Rendering delayed: %.3f ms (%s)", timing_rendering_delayed_ms, logName));

            // locals, to be sure, they don't get nulled
            EffectStep ew = mCurrentEffectWrap;
            // Width and height are copied so the whole frame uses one consistent size.
            int width = mWidth, height = mHeight;
            // dispatch to correct part (upload bitmap, download/render result bitmap, render effect)
            if (mOrigBitmap != null) {
                // A new original resizes the renderer and regenerates both textures, so texture 1
                // starts fresh for each image.
                mTextureRenderer_gl.updateTextureSize_gl(width, height);
                TimeStamp t2 = new TimeStamp();
                // upload image to texture[0]
                GLToolbox.checkGlError("(prior errors)");
                // Deleting id 0 is ignored by GL, so the first upload with the initial zero ids
                // works.
                GLES20.glDeleteTextures(2, mTextures, 0);
                mTextures[1] = mTextures[0] = 0; // -> mark as deleted
                GLES20.glGenTextures(2, mTextures, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mOrigBitmap, 0);
                GLToolbox.initTexParams();
                GLToolbox.checkGlError("bitmap->texture");
                timing_bmp2tex_ms = t2.since_ms();
                mTextureRenderer_gl.renderTexture_gl(mTextures[0], false);
            }
            else if (mResultBitmap != null) {
                // Needs an earlier original upload to have created both ids; the bitmap replaces
                // any effect output in texture 1.
                Common.QA_assert(mTextures[0] != 0 && mTextures[1] != 0, Log);
                // upload to texture[1]
                TimeStamp t2 = new TimeStamp();
                GLToolbox.checkGlError("(prior errors)");
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[1]);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mResultBitmap, 0);
                GLToolbox.initTexParams();
                GLToolbox.checkGlError("bitmap->texture");
                timing_bmp2tex_ms = t2.since_ms();
                mTextureRenderer_gl.renderTexture_gl(mTextures[1], false);
            } else {
                // effect case
                Common.QA_assert(ew != null, Log);
                // The effect must have been created earlier through initEffect_any.
                Common.QA_assert(mEffect != null, Log);

                // set effect parameters, tuned along 'mEffectPhase'
                TimeStamp t2 = new TimeStamp();
                // The tuner is optional; when present it sets the effect parameters for the
                // current phase.
                EffectStep.EffectTuner tuner = ew.getTuner();
                if (tuner != null) {
                    tuner.tune_GL(mEffect, mEffectPhase);
                }

                if (LOG_OPENGL) Log.t(String.format("GL: > after param setting: %.3f", t2.since_ms()));

                int iter = 0;
                // At most two attempts: the first failure is logged and apply is tried again with
                // the same effect, and a second failure is thrown.
                for (;;) {
                    ++iter;
                    try {
                        mEffect.apply(mTextures[0], width, height, mTextures[1]);
                        if (LOG_OPENGL) Log.t(String.format("GL: > after effect apply: %.3f", t2.since_ms()));
                        break;
                    } catch (Exception e) {
                        // The thrown exception is caught by the outer catch, which records the
                        // error and releases the gate.
                        if (iter > 1) throw Log.f(String.format("GL: Effect.apply() failed (%s) and retries didn't help.", logName), e);
                        Log.w(String.format("GL: Effect.apply() failed (%s) - going to recreate the filter and RETRY: ", logName), e);
                    }
                }
                if (iter > 1) Log.i("GL: Effect.apply() retry worked, carrying on. :)");
                mTextureRenderer_gl.renderTexture_gl(mTextures[1], false);
                if (LOG_OPENGL) Log.t(String.format("GL: > after effect render: %.3f", t2.since_ms()));
            }

            // Time from the request until all draw commands are issued, before any glFinish.
            timing_piping_done_ms = t0000.since_ms();

            // glFinish blocks until the GPU completes, so timing_finish_ms isolates that wait; -1
            // means it was skipped.
            if(mUseFinish){
                GLES20.glFinish();
                timing_finish_ms = t0000.since_ms() - timing_piping_done_ms;
                if (LOG_OPENGL) Log.t(String.format("GL: after glFinish(): %.3f", t0000.since_ms()));
            } else
                timing_finish_ms = -1;

            // finishing
            render_inner_ms = t0.since_ms();
            if (LOG_OPENGL) Log.t(String.format("GL: onDrawFrame() letting worker pass: %.3f", t0000.since_ms()));
            // Cleared before the countdown, because once the gate opens the worker may set it to
            // true for its next request, and clearing it afterwards would drop that request.
            validRenderCycle = false;
            renderGate.countDown();
        } catch (Exception e) {
            mOpenGLError = ("Exception in GLthread onDrawFrame(): " + e.getMessage());
            // Only a pending request holds a waiting worker; zero inner time keeps the outer >=
            // inner assertion true.
            if (validRenderCycle) {
                render_inner_ms = 0;
                validRenderCycle = false;
                if (renderGate != null) renderGate.countDown();
            }
        }
    }

}
