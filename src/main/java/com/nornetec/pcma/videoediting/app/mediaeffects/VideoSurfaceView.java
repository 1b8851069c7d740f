/*
 * Hosts video playback rendered through OpenGL ES 2, creating the renderer only once the view
 * first has a nonzero size so the renderer can be given that size. Shaders set beforehand decide
 * the renderer's effects, with NoEffect used when none are set. Frame-rate and latency statistics
 * come from two counters owned here, and surface creation is forwarded to one optional listener.
 */
package com.nornetec.pcma.videoediting.app.mediaeffects;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Surface;

import com.nornetec.pcma.videoediting.app.exoplayer.DemoPlayer;
import com.nornetec.pcma.videoediting.app.mediaeffects.effects.NoEffect;
import com.nornetec.pcma.videoediting.app.mediaeffects.effects.ShaderInterface;
import com.nornetec.pcma.videoediting.app.mediaeffects.renderer.VideoRenderer2;

public class VideoSurfaceView extends GLSurfaceView {

    private static final String TAG = "VideoSurfaceView";
    private VideoRenderer2 mRenderer;
    private DemoPlayer player;
    private boolean init = false;
    private ShaderInterface[] shaders;
    private InstantFPSCounter counter;

    private OnSurfaceCreatedListener listener;
    private FrameCounter frameCounter;
    private long videoDuration;


    public VideoSurfaceView(Context context) {
        this(context, null);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        counter = new InstantFPSCounter();
        // Each view starts its own handler thread through this counter for latency statistics.
        frameCounter = new FrameCounter("FrameCounterThread");
    }

    public void setPlayer(DemoPlayer player) {
        this.player = player;
    }

    /**
     * @return % of duration of the video (0..1)
     */
    public double getPercCompleted() {
        if (player == null) {
            return 0;
        }
        // Returns the player's position divided by its duration; for example, 30000 of 60000 gives
        // 0.5.
        return player.getCurrentPosition() / (double) player.getDuration();
    }

    /**
     * Call before the renderer is initialized.
     */
    public void setShaders(ShaderInterface... shaders) {
        // The array is read only in initRenderer, so shaders set after the first nonzero size have
        // no effect.
        this.shaders = shaders;
    }


    public double getGLFPS() {
        return counter.getGlRenderFps();
    }

    public double getDecoderFPS() {
        return counter.getDecoderFps();
    }

    public double getAvgGLFPS() {
        return counter.getAvgGlRenderFps();
    }

    public double getAvgDecoderFPS() {
        return counter.getAvgDecoderFps();
    }

    public long getDroppedFrames() {
        return frameCounter.getDroppedFrames();
    }

    public double getAvgLatency() {
        return frameCounter.getAvgLat();
    }

    public double getCoVarLatency() {
        return frameCounter.getCoVarLat();
    }

    public void resetCounters() {
        counter.reset();
        frameCounter.reset();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // The flag limits setRenderer to a single call, since GLSurfaceView rejects a second
            // one.
            if (!init) {
                initRenderer();
                init = true;
            }
        }
    }

    private void initRenderer() {
        // GLSurfaceView requires these EGL settings before setRenderer: 8 bits for each color and
        // alpha channel, a 16-bit depth buffer and no stencil, on a translucent surface.
        setEGLContextClientVersion(2);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        // The size passed is the view's own pixel size at its first layout.
        Size videoSize = new Size(getWidth(), getHeight());

        if (this.shaders == null || shaders.length == 0) {
            mRenderer = new VideoRenderer2(this, videoSize, new NoEffect());
        } else {
            mRenderer = new VideoRenderer2(this, videoSize, this.shaders);
        }

        // A hosting context that implements FrameListener is registered with the renderer.
        if (getContext() instanceof VideoRenderer2.FrameListener) {
            mRenderer.setFrameListener((VideoRenderer2.FrameListener) getContext());
        }

        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Selects the next shader once the renderer is ready.
     */
    public void switchShader() {
        // The swap runs on the GL thread. A request made before the renderer is ready is dropped,
        // not queued.
        queueEvent(() -> {
            if (mRenderer.isReady()) {
                mRenderer.switchShader();
            }
        });
    }

    public void updateVideoProgress() {
    }


    public void setDuration(long videoDuration) {
        this.videoDuration = videoDuration;
        // The counter derives average fps as frames times 1000 divided by this duration; for
        // example, 300 frames and 10000 give 30.
        counter.setDuration(videoDuration);
    }

    public InstantFPSCounter getCounter() {
        return counter;
    }

    public FrameCounter getFrameCounter() {
        return frameCounter;
    }

    public void setListener(OnSurfaceCreatedListener listener) {
        this.listener = listener;
    }

    public void onSurfaceCreated(Surface surface) {
        if (listener != null) {
            listener.onSurfaceCreated(surface);
        }
    }

    public interface OnSurfaceCreatedListener {
        void onSurfaceCreated(Surface surface);
    }
}
