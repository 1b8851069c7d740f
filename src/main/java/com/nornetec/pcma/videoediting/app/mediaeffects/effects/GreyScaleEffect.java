/*
 * Blends each pixel towards its luma, weighted 0.299 red, 0.587 green and 0.114 blue; intensity 0
 * keeps the colour, 1 gives pure grey, and alpha is kept.
 */
package com.nornetec.pcma.videoediting.app.mediaeffects.effects;

import android.util.Size;

/**
 * Turns the frame to shades of grey by its luma.
 */
public class GreyScaleEffect implements ShaderInterface {

    @Override
    public String getShader(Size size) {
        return HEADER
                + "void main() {\n"
                + "  vec4 color = texture2D(sTexture, vTextureCoord);\n"
                + "  float y = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n"
                + "  gl_FragColor = vec4(mix(color.rgb, vec3(y), intensity), color.a);\n"
                + "}\n";
    }
}
