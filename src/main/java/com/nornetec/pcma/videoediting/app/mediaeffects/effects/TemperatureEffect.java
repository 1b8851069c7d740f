/*
 * Adds 0.15 to red and 0.03 to green and takes 0.15 from blue, scaled by intensity, then clamps to
 * 0..1; at intensity 0.5, red gains 0.075.
 */
package com.nornetec.pcma.videoediting.app.mediaeffects.effects;

import android.util.Size;

/**
 * Warms the colour temperature: more red, less blue.
 */
public class TemperatureEffect implements ShaderInterface {

    @Override
    public String getShader(Size size) {
        return HEADER
                + "void main() {\n"
                + "  vec4 color = texture2D(sTexture, vTextureCoord);\n"
                + "  vec3 warm = color.rgb + vec3(0.15, 0.03, -0.15);\n"
                + "  gl_FragColor = vec4(clamp(mix(color.rgb, warm, intensity), 0.0, 1.0), color.a);\n"
                + "}\n";
    }
}
