package com.nornetec.pcma.videoediting.app.mediaeffects.effects;

import android.util.Size;

/**
 * A lomo camera look: stronger contrast and saturation, darkened towards the corners. The
 * vignette is round on the picture, so it is scaled by the picture's aspect.
 */
public class LamoishEffect implements ShaderInterface {

    @Override
    public String getShader(Size size) {
        float aspect = size.getHeight() == 0 ? 1f : (float) size.getWidth() / size.getHeight();
        return HEADER
                + "void main() {\n"
                + "  vec4 color = texture2D(sTexture, vTextureCoord);\n"
                + "  vec3 c = clamp((color.rgb - 0.5) * 1.4 + 0.5, 0.0, 1.0);\n"
                + "  float y = dot(c, vec3(0.299, 0.587, 0.114));\n"
                + "  c = clamp(mix(vec3(y), c, 1.5), 0.0, 1.0);\n"
                + "  vec2 d = (vTextureCoord - 0.5) * vec2(" + aspect + ", 1.0);\n"
                + "  c *= 1.0 - smoothstep(0.3, 0.9, length(d));\n"
                + "  gl_FragColor = vec4(mix(color.rgb, c, intensity), color.a);\n"
                + "}\n";
    }
}
