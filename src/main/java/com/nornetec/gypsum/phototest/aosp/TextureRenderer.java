package com.nornetec.gypsum.phototest.aosp;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture as one quad, either to the view (fitted to the view keeping the image's aspect,
 * or stretched over it when fullScreen) or into an offscreen framebuffer of the texture's own size,
 * whose pixels can then be read back. Every method ending in _gl, the constructor included, must
 * run on the GL thread.
 */
public class TextureRenderer {

    private static final String VERTEX_SHADER =
            "attribute vec4 a_position;\n" +
            "attribute vec2 a_texcoord;\n" +
            "varying vec2 v_texcoord;\n" +
            "void main() {\n" +
            "  gl_Position = a_position;\n" +
            "  v_texcoord = a_texcoord;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D tex_sampler;\n" +
            "varying vec2 v_texcoord;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(tex_sampler, v_texcoord);\n" +
            "}\n";

    // Texture rows start at the image top. On screen the top goes up; offscreen it stays at row 0,
    // so the read back buffer holds the rows in bitmap order.
    private static final float[] TEX_COORDS_SCREEN = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
    private static final float[] TEX_COORDS_OFFSCREEN = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
    private static final float[] POS_FULL = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};

    private final boolean mFullScreen;
    private int mProgram;
    private int mTexSamplerHandle;
    private int mTexCoordHandle;
    private int mPosCoordHandle;

    private final FloatBuffer mTexScreen = floats(TEX_COORDS_SCREEN);
    private final FloatBuffer mTexOffscreen = floats(TEX_COORDS_OFFSCREEN);
    private final FloatBuffer mPosFull = floats(POS_FULL);
    private FloatBuffer mPosView = floats(POS_FULL);

    private int mViewWidth;
    private int mViewHeight;
    private int mTexWidth;
    private int mTexHeight;

    private final int[] mFrameBuffer = {0};
    private final int[] mFrameTexture = {0};

    public TextureRenderer(boolean fullScreen) {
        mFullScreen = fullScreen;
        mProgram = GLToolbox.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mTexSamplerHandle = GLES20.glGetUniformLocation(mProgram, "tex_sampler");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_texcoord");
        mPosCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_position");
    }

    public void updateViewSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        computeOutputVertices();
    }

    /**
     * Sizes the offscreen framebuffer for textures of width x height; an unchanged size keeps it.
     */
    public void updateTextureSize_gl(int width, int height) {
        if (width == mTexWidth && height == mTexHeight && mFrameBuffer[0] != 0) return;
        mTexWidth = width;
        mTexHeight = height;
        computeOutputVertices();
        deleteFrameBuffer_gl();

        GLES20.glGenTextures(1, mFrameTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameTexture[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLToolbox.initTexParams();

        GLES20.glGenFramebuffers(1, mFrameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mFrameTexture[0], 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("Offscreen framebuffer incomplete: " + status);
        }
        GLToolbox.checkGlError("updateTextureSize_gl");
    }

    public int getOffscreenFrameBufferID() {
        return mFrameBuffer[0];
    }

    /**
     * Draws texId to the view, or with offscreen into the offscreen framebuffer at texture size.
     */
    public void renderTexture_gl(int texId, boolean offscreen) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, offscreen ? mFrameBuffer[0] : 0);
        if (offscreen) {
            GLES20.glViewport(0, 0, mTexWidth, mTexHeight);
        } else {
            GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
        }
        GLToolbox.checkGlError("glViewport");

        GLES20.glUseProgram(mProgram);
        GLES20.glDisable(GLES20.GL_BLEND);

        FloatBuffer tex = offscreen ? mTexOffscreen : mTexScreen;
        FloatBuffer pos = offscreen ? mPosFull : mPosView;
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, tex);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        GLES20.glVertexAttribPointer(mPosCoordHandle, 2, GLES20.GL_FLOAT, false, 0, pos);
        GLES20.glEnableVertexAttribArray(mPosCoordHandle);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glUniform1i(mTexSamplerHandle, 0);

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLToolbox.checkGlError("renderTexture_gl");
    }

    public void destroy_gl() {
        deleteFrameBuffer_gl();
        GLES20.glDeleteProgram(mProgram);
        mProgram = 0;
    }

    private void deleteFrameBuffer_gl() {
        GLES20.glDeleteFramebuffers(1, mFrameBuffer, 0); // zero names are silently ignored
        GLES20.glDeleteTextures(1, mFrameTexture, 0);
        mFrameBuffer[0] = 0;
        mFrameTexture[0] = 0;
    }

    // Fits the image into the view keeping its aspect, unless full screen stretches it.
    private void computeOutputVertices() {
        if (mFullScreen || mViewWidth == 0 || mViewHeight == 0 || mTexWidth == 0 || mTexHeight == 0) {
            mPosView = floats(POS_FULL);
            return;
        }
        float imgAspect = mTexWidth / (float) mTexHeight;
        float viewAspect = mViewWidth / (float) mViewHeight;
        float x = 1.0f, y = 1.0f;
        if (imgAspect > viewAspect) {
            y = viewAspect / imgAspect;
        } else {
            x = imgAspect / viewAspect;
        }
        mPosView = floats(new float[]{-x, -y, x, -y, -x, y, x, y});
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(values).position(0);
        return b;
    }
}
