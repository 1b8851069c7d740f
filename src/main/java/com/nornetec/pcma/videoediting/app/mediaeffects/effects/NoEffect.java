/*
 * Passes each texel of the external texture straight through, ignoring intensity and size, so
 * frames show with no effect.
 */
package com.nornetec.pcma.videoediting.app.mediaeffects.effects;

import android.util.Size;

/**
 * Draws the frame unchanged.
 */
public class NoEffect implements ShaderInterface {

    @Override
    public String getShader(Size size) {
        return HEADER
                + "void main() {\n"
                + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                + "}\n";
    }
}
