package com.nornetec.pcma.videoediting.app.mediaeffects.renderer;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Size;
import android.view.Surface;

import com.nornetec.pcma.videoediting.app.MiscUtils;
import com.nornetec.pcma.videoediting.app.encoding.TextureRender;
import com.nornetec.pcma.videoediting.app.mediaeffects.VideoSurfaceView;
import com.nornetec.pcma.videoediting.app.mediaeffects.effects.ShaderInterface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the player's frames on the view's GL thread. It creates the SurfaceTexture the player
 * decodes into and hands its Surface to the view; each decoded frame ticks the view's decoder
 * counter, each drawn frame its GL counter. Frames are drawn through the current effect shader,
 * whose intensity follows the clip's progress.
 */
public class VideoRenderer2 implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /** Told after every drawn frame, on the GL thread. */
    public interface FrameListener {
        void onFrame();
    }

    private final VideoSurfaceView view;
    private final Size size;
    private final ShaderInterface[] shaders;
    private int shaderIndex = 0;
    private FrameListener frameListener;
    private TextureRender textureRender;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private boolean updateSurface = false;
    private volatile boolean ready = false;

    public VideoRenderer2(VideoSurfaceView view, Size size, ShaderInterface... shaders) {
        this.view = view;
        this.size = size;
        this.shaders = shaders;
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    /** True once the GL side is set up, so the shader can be switched. */
    public boolean isReady() {
        return ready;
    }

    /** Moves on to the next effect. Call on the GL thread. */
    public void switchShader() {
        shaderIndex = (shaderIndex + 1) % shaders.length;
        textureRender.changeFragmentShader(shaders[shaderIndex].getShader(size));
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        textureRender = new TextureRender();
        textureRender.surfaceCreated();
        textureRender.changeFragmentShader(shaders[shaderIndex].getShader(size));
        SurfaceTexture oldTexture = surfaceTexture;
        Surface oldSurface = surface;
        surfaceTexture = new SurfaceTexture(textureRender.getTextureId());
        surfaceTexture.setOnFrameAvailableListener(this);
        ready = true;
        surface = new Surface(surfaceTexture);
        view.onSurfaceCreated(surface);
        if (oldSurface != null) {
            oldSurface.release();
        }
        if (oldTexture != null) {
            oldTexture.release();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (this) {
            if (updateSurface) {
                surfaceTexture.updateTexImage();
                updateSurface = false;
                view.getFrameCounter().frameRender();
            }
        }
        double completed = view.getPercCompleted();
        float intensity = Double.isNaN(completed) || Double.isInfinite(completed)
                ? 0f : MiscUtils.getEffectInterpolated((float) completed);
        textureRender.drawFrame(surfaceTexture, intensity);
        view.getCounter().tickGL();
        if (frameListener != null) {
            frameListener.onFrame();
        }
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture st) {
        updateSurface = true;
        view.getCounter().tickDecoder();
        view.getFrameCounter().frameReady();
    }
}
