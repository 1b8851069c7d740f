package com.nornetec.pcma.videoediting.app.mediaeffects.effects;

import android.util.Size;

/**
 * Raises the contrast: each channel moves away from mid grey, up to twice as far.
 */
public class ContrastEffect implements ShaderInterface {

    @Override
    public String getShader(Size size) {
        return HEADER
                + "void main() {\n"
                + "  vec4 color = texture2D(sTexture, vTextureCoord);\n"
                + "  float contrast = 1.0 + intensity;\n"
                + "  gl_FragColor = vec4(clamp((color.rgb - 0.5) * contrast + 0.5, 0.0, 1.0), color.a);\n"
                + "}\n";
    }
}
