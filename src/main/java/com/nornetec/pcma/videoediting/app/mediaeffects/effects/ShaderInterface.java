package com.nornetec.pcma.videoediting.app.mediaeffects.effects;

import android.util.Size;

/**
 * A video effect as a GLES 2 fragment shader over the external (decoder) texture. The shader reads
 * the frame from samplerExternalOES sTexture at varying vTextureCoord, and blends the effect in by
 * uniform float intensity (0 = untouched frame, 1 = full effect).
 */
public interface ShaderInterface {

    /** The lines every effect shader starts with. */
    String HEADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "uniform float intensity;\n"
            + "varying vec2 vTextureCoord;\n";

    /**
     * @param size the size of the picture the shader draws, for effects that depend on its aspect
     * @return the fragment shader source
     */
    String getShader(Size size);
}
