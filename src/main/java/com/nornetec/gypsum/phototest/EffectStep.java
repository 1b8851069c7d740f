/*
 * Describes each effect of the photo-editing performance test as a step that carries an Android
 * media effect class name, a result type and a label resource. Static factory methods build the
 * steps. The scaled ones attach an EffectTuner whose tune_GL writes the effect's parameter, scaled
 * by a factor t through interFloat. FLIP and ROTATE attach tuners marked as taking no parameters,
 * which write a fixed value and ignore t. Effects without settings get no tuner, so getTuner
 * returns null for them.
 */
package com.nornetec.gypsum.phototest;

import android.media.effect.Effect;

import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.gypsum.phototest.helpers.Logger;

/**
 * Places to store information about the per-effect specialized settings that we
 * use for the performance test
 */
public class EffectStep extends AnyStep {

    private static final Logger Log = new Logger(EffectStep.class);

    // --------------------------------------------------------------------
    private EffectTuner t = null;

    private final String effType;

    private EffectStep(String effType, ResultType resultType, int labelRes) {
        // The result type also supplies the third argument, its Java constant name.
        super(resultType, labelRes, resultType.getJavaConstantName());
        this.effType = effType;
    }

    /**
     * Returns this so a factory can chain it onto the constructor call in a single expression.
     */
    protected EffectStep setTuner(EffectTuner t) {
        this.t = t;
        return this;
    }

    /**
     * The effect's specialized tuner, used to set the effect's parameters in tune_GL.
     */
    public EffectTuner getTuner () {
        return this.t;
    }

    /**
     * True if this step has a parameterized Tuner (see the takesParameters
     * member of EffectTuner).
     */
    public boolean hasParameterizedTuner() {
        // False both when there is no tuner and for the fixed tuners of FLIP and ROTATE.
        return (t != null) && t.takesParameters;
    }

    /** Effect type identifier. */
    public String getEffectType() {
        return this.effType;
    }

    // --------------------------------------------------------------------
    // scale a value by the given factor
    private static float interFloat(float lowVal, float alpha) {
        // Plain multiplication, so t=0 yields 0 and t=1 yields the full value; for AUTOFIX(0.8)
        // with t=0.5 the scale written is 0.4.
        return lowVal*alpha;
    }

    public abstract static class EffectTuner {

        /**
         * Set false by tuners whose tune_GL writes a fixed value and never reads t.
         */
        public final boolean takesParameters;

        EffectTuner(boolean takesParameters) {
            this.takesParameters = takesParameters;
        }

        /**
         * Form used by every scaled tuner, which do read t.
         */
        EffectTuner() {
            this(true);
        }

        /** Tune the parameters of the effect to default or test-specific settings. */
        public abstract void tune_GL(Effect eff, float t);
    }

    // statically define what we need for each effect

    public static EffectStep AUTOFIX(final float scale) {
        // As with the other scaled effects, the argument is the value reached at t=1.
        return new EffectStep("android.media.effect.effects.AutoFixEffect", PcmaResultTypes.PCMA_PHOTO_EDITING_AUTOFIX, R.string.autofix)
        .setTuner(new EffectTuner() {
            @Override
            public void tune_GL(Effect eff, float t) {
                eff.setParameter("scale", interFloat(scale, t));
            }
        });
    }

    public static EffectStep CONTRAST(final float contrast) {
        // Keeps the offset from 1, so tune_GL moves from 1.0 at t=0 to the requested value at t=1;
        // CONTRAST(1.5) at t=0.5 sets 1.25.
        final float dcontrast = contrast - 1;
        return new EffectStep("android.media.effect.effects.ContrastEffect", 
                PcmaResultTypes.PCMA_PHOTO_EDITING_CONTRAST, 
                R.string.contrast).setTuner(new EffectTuner() {
            @Override
            public void tune_GL(Effect eff, float t) {
                eff.setParameter("contrast", 
                        1.0f + interFloat(dcontrast, t));
            }
        });
    }

    /**
     * No tuner here, so getTuner returns null and hasParameterizedTuner is false for this step.
     */
    public static EffectStep CROSSPROCESS() {
        return new EffectStep("android.media.effect.effects.CrossProcessEffect", 
                PcmaResultTypes.PCMA_PHOTO_EDITING_CROSSPROCESS, R.string.crossprocess);
    }

    public static EffectStep DOCUMENTARY() {
        return new EffectStep("android.media.effect.effects.DocumentaryEffect", 
                PcmaResultTypes.PCMA_PHOTO_EDITING_DOCUMENTARY, R.string.documentary);
    }

    public static EffectStep FILLLIGHT(final float strength) {
        return new EffectStep("android.media.effect.effects.FillLightEffect", 
                PcmaResultTypes.PCMA_PHOTO_EDITING_FILLLIGHT,
                R.string.filllight).setTuner(new EffectTuner() {
            @Override
            public void tune_GL(Effect eff, float t) {
                eff.setParameter("strength", interFloat(strength, t));
            }
        });
    }

    public static EffectStep FISHEYE(final float scale) {
        return new EffectStep("android.media.effect.effects.FisheyeEffect", 
                PcmaResultTypes.PCMA_PHOTO_EDITING_FISHEYE,
                R.string.fisheye).setTuner(new EffectTuner() {
            @Override
            public void tune_GL(Effect eff, float t) {
                eff.setParameter("scale", interFloat(scale, t));
            }
        });
    }

    public static EffectStep FLIP() {
        return new EffectStep("android.media.effect.effects.FlipEffect", 
                PcmaResultTypes.PCMA_PHOTO_EDITING_FLIP,
                R.string.flip).setTuner(new EffectTuner(false) {
            @Override
            public void tune_GL(Effect eff, float t) {
                // Always writes true, whatever t is.
                eff.setParameter("horizontal", true);
            }
        });
    }

    public static EffectStep GRAIN(final float strength) {
        return new EffectStep("android.media.effect.effects.GrainEffect", 
                PcmaResultTypes.PCMA_PHOTO_EDITING_GRAIN,
                R.string.grain).setTuner(new EffectTuner() {
            @Override
            public void tune_GL(Effect eff, float t) {
                eff.setParameter("strength", interFloat(strength, t));
            }
        });
    }

    public static EffectStep GRAYSCALE() {
        return new EffectStep("android.media.effect.effects.GrayscaleEffect", 
                PcmaResultTypes.PCMA_PHOTO_EDITING_GRAYSCALE, 
                R.string.grayscale);
    }

    public static EffectStep LOMOISH() {
        return new EffectStep("android.media.effect.effects.LomoishEffect", 
                PcmaResultTypes.PCMA_PHOTO_EDITING_LOMOISH,
                R.string.lomoish);
    }

    public static EffectStep ROTATE() {
        return new EffectStep("android.media.effect.effects.RotateEffect", 
                PcmaResultTypes.PCMA_PHOTO_EDITING_ROTATE,
                R.string.rotate).setTuner(new EffectTuner(false) {
            @Override
            public void tune_GL(Effect eff, float t) {
                // Fixed angle of -90, independent of t.
                eff.setParameter("angle", -90);
            }
        });
    }

    public static EffectStep SATURATE(final float scale) {
        return new EffectStep("android.media.effect.effects.SaturateEffect", 
                PcmaResultTypes.PCMA_PHOTO_EDITING_SATURATE, 
                R.string.saturate).setTuner(new EffectTuner() {
            @Override
            public void tune_GL(Effect eff, float t) {
                eff.setParameter("scale", interFloat(scale, t));
            }
        });
    }

    public static EffectStep SHARPEN(final float scale) {
        return new EffectStep("android.media.effect.effects.SharpenEffect", 
                PcmaResultTypes.PCMA_PHOTO_EDITING_SHARPEN,
                R.string.sharpen).setTuner(new EffectTuner() {
            @Override
            public void tune_GL(Effect eff, float t) {
                eff.setParameter("scale", interFloat(scale, t));
            }
        });
    }

    public static EffectStep TEMPERATURE(final float scale) {
        // Keeps the offset from 0.5, so tune_GL sets 0.5 + (scale - 0.5) * t; TEMPERATURE(0.9) at
        // t=0.5 gives 0.7, and t=0 gives 0.5.
        final float dscale = scale - 0.5f;
        return new EffectStep("android.media.effect.effects.ColorTemperatureEffect", 
                PcmaResultTypes.PCMA_PHOTO_EDITING_TEMPERATURE,
                R.string.temperature).setTuner(new EffectTuner() {
            @Override
            public void tune_GL(Effect eff, float t) {
                // Reuses the parameter t to hold the final scale before passing it to the effect.
                t = 0.5f + dscale*t;
                eff.setParameter("scale", t);
            }
        });
    }

    public static EffectStep REDEYE() {
        return new EffectStep("android.media.effect.effects.RedEyeEffect", 
                PcmaResultTypes.PCMA_PHOTO_EDITING_RED_EYE,
                R.string.redeye);
    }
}
