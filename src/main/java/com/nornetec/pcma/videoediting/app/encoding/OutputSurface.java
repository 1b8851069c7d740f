package com.nornetec.pcma.videoediting.app.encoding;

import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.Surface;

import com.nornetec.pcma.videoediting.app.mediaeffects.effects.ShaderInterface;

/**
 * The Surface a decoder renders into, backed by a SurfaceTexture on a texture of the GL context
 * current when it is made (the encoder's InputSurface). awaitNewImage latches the next decoded
 * frame; drawImage draws it through the effect shader into the current surface.
 */
public class OutputSurface {

    /** How long awaitNewImage waits for a decoded frame. */
    private static final long FRAME_TIMEOUT_MS = 2500;

    private final Object frameLock = new Object();
    private boolean frameAvailable;
    private TextureRender textureRender;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private float intensity = 1f;

    public OutputSurface() {
        textureRender = new TextureRender();
        textureRender.surfaceCreated();
        surfaceTexture = new SurfaceTexture(textureRender.getTextureId());
        surfaceTexture.setOnFrameAvailableListener(st -> {
            synchronized (frameLock) {
                frameAvailable = true;
                frameLock.notifyAll();
            }
        });
        surface = new Surface(surfaceTexture);
    }

    public Surface getSurface() {
        return surface;
    }

    /** Sets the effect drawImage applies, for pictures of the given size, at the given intensity (0..1). */
    public void changeFragmentShader(ShaderInterface shader, Size size, float intensity) {
        textureRender.changeFragmentShader(shader.getShader(size));
        this.intensity = intensity;
    }

    /** Waits for the decoder's next frame and latches it into the texture. */
    public void awaitNewImage() {
        synchronized (frameLock) {
            long end = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!frameAvailable) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new RuntimeException("Frame wait timed out");
                }
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }
            frameAvailable = false;
        }
        surfaceTexture.updateTexImage();
    }

    public void drawImage() {
        textureRender.drawFrame(surfaceTexture, intensity);
    }

    public void release() {
        surface.release();
        surfaceTexture.release();
        textureRender = null;
        surface = null;
        surfaceTexture = null;
    }
}
