/*
 * Describes the android.media.effect filters the photo test runs. Each static factory builds a new
 * step holding the effect's class name, its result type and its UI string, and may attach an
 * EffectTuner. When a tuner is present, tune_GL receives the Effect and a phase, and most tuners
 * scale their configured value through interFloat, so phase 1.0 applies the full value. The
 * tuner's takesParameters flag tells callers whether the phase changes anything.
 */
package com.nornetec.haka.phototest;

import android.media.effect.Effect;

import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.haka.phototest.helpers.Logger;

/**
 * A step that runs an android.media.effect effect given by its class name. An optional tuner sets
 * the effect's parameters on each run.
 */
public class EffectStep extends AnyStep
{
    private static final Logger Log = new Logger(EffectStep.class);
    /**
     * Stays null for effects with no tuner, such as CROSSPROCESS or GRAYSCALE.
     */
    private EffectTuner t = null;
    /**
     * The fully qualified effect class name, fixed at construction and returned unchanged by
     * getEffectType.
     */
    private final String effType;

    /**
     * rtName comes from the result type's constant name. logName strips the "PCMA_PHOTO_EDITING_"
     * prefix from it.
     */
    private EffectStep(String effType, ResultType rt, int nameId)
    {
        super(rt, nameId, rt.getJavaConstantName());
        this.effType = effType;
    }

    /**
     * Returns this so the factories can chain it directly onto the constructor.
     */
    protected EffectStep setTuner(EffectTuner t_)
    {
        // Replaces any tuner already set. Passing null makes hasParameterizedTuner return false.
        this.t = t_;
        return this;
    }

    public EffectTuner getTuner()
    {
        // Returns null for CROSSPROCESS, DOCUMENTARY, GRAYSCALE, LOMOISH and REDEYE, so a caller
        // must check for null before calling tune_GL.
        return this.t;
    }

    /**
     * False for effects without a tuner and for FLIP and ROTATE, whose tuners are built with
     * false.
     */
    public boolean hasParameterizedTuner()
    {
        return (null != this.t) && this.t.takesParameters;
    }

    public String getEffectType()
    {
        return this.effType;
    }

    /**
     * The scale grows linearly with phase, for example scale 1.0 at phase 0.5 sets 0.5.
     */
    public static EffectStep AUTOFIX(final float scale)
    {
        return
                new EffectStep
                        (
                                "android.media.effect.effects.AutoFixEffect", PcmaResultTypes.PCMA_PHOTO_EDITING_AUTOFIX, R.string.autofix
                        ).setTuner(new EffectTuner()
                {
                    @Override
                    public void tune_GL(Effect eff, float phase)
                    {
                        eff.setParameter("scale", interFloat(scale, phase));
                    }
                }
                );
    }

    public static EffectStep CONTRAST(float contrast)
    {
        // Only the offset from 1.0 is scaled, so phase 0 gives contrast 1.0. With 1.4 at phase 0.5
        // it sets 1.2.
        final float dcontrast = contrast - 1.0f;
        return
                new EffectStep
                        (
                                "android.media.effect.effects.ContrastEffect", PcmaResultTypes.PCMA_PHOTO_EDITING_CONTRAST, R.string.contrast
                        ).setTuner(new EffectTuner()
                {
                    @Override
                    public void tune_GL(Effect eff, float phase)
                    {
                        // A target below 1.0 lowers contrast as the phase grows. With 0.6,
                        // dcontrast is -0.4, so phase 0.5 sets 0.8 and phase 1 sets 0.6.
                        eff.setParameter("contrast", 1.0f + interFloat(dcontrast, phase));
                    }
                }
                );
    }

    public static EffectStep CROSSPROCESS()
    {
        // Built without a tuner, so nothing is set per round and the phase has no effect.
        return
                new EffectStep
                        (
                                "android.media.effect.effects.CrossProcessEffect", PcmaResultTypes.PCMA_PHOTO_EDITING_CROSSPROCESS, R.string.crossprocess
                        );
    }

    public static EffectStep DOCUMENTARY()
    {
        return
                new EffectStep
                        (
                                "android.media.effect.effects.DocumentaryEffect", PcmaResultTypes.PCMA_PHOTO_EDITING_DOCUMENTARY, R.string.documentary
                        );
    }

    public static EffectStep FILLLIGHT(final float strength)
    {
        return
                new EffectStep
                        (
                                "android.media.effect.effects.FillLightEffect", PcmaResultTypes.PCMA_PHOTO_EDITING_FILLLIGHT, R.string.filllight
                        ).setTuner(new EffectTuner()
                {
                    @Override
                    public void tune_GL(Effect eff, float phase)
                    {
                        // With strength 0.6, phase 0.5 sets 0.3 and phase 1 sets 0.6.
                        eff.setParameter("strength", interFloat(strength, phase));
                    }
                }
                );
    }

    public static EffectStep FISHEYE(final float scale)
    {
        return
                new EffectStep
                        (
                                "android.media.effect.effects.FisheyeEffect", PcmaResultTypes.PCMA_PHOTO_EDITING_FISHEYE, R.string.fisheye
                        ).setTuner(new EffectTuner()
                {
                    @Override
                    public void tune_GL(Effect eff, float phase)
                    {
                        // Uses the same linear scaling as AUTOFIX, under the same "scale" key.
                        eff.setParameter("scale", interFloat(scale, phase));
                    }
                }
                );
    }

    public static EffectStep FLIP()
    {
        return
                new EffectStep
                        (
                                "android.media.effect.effects.FlipEffect", PcmaResultTypes.PCMA_PHOTO_EDITING_FLIP, R.string.flip
                        ).setTuner(new EffectTuner(false)
                {
                    @Override
                    public void tune_GL(Effect eff, float phase)
                    {
                        // A fixed value that ignores phase, so the tuner is marked as taking no
                        // parameters.
                        eff.setParameter("horizontal", true);
                    }
                }
                );
    }

    public static EffectStep GRAIN(final float strength)
    {
        return
                new EffectStep
                        (
                                "android.media.effect.effects.GrainEffect", PcmaResultTypes.PCMA_PHOTO_EDITING_GRAIN, R.string.grain
                        ).setTuner(new EffectTuner()
                {
                    @Override
                    public void tune_GL(Effect eff, float phase)
                    {
                        eff.setParameter("strength", interFloat(strength, phase));
                    }
                }
                );
    }

    public static EffectStep GRAYSCALE()
    {
        // Built without a tuner, so getTuner returns null for this step.
        return
                new EffectStep
                        (
                                "android.media.effect.effects.GrayscaleEffect", PcmaResultTypes.PCMA_PHOTO_EDITING_GRAYSCALE, R.string.grayscale
                        );
    }

    public static EffectStep LOMOISH()
    {
        // Built without a tuner, like GRAYSCALE.
        return
                new EffectStep
                        (
                                "android.media.effect.effects.LomoishEffect", PcmaResultTypes.PCMA_PHOTO_EDITING_LOMOISH, R.string.lomoish
                        );
    }

    public static EffectStep ROTATE()
    {
        return
                new EffectStep
                        (
                                "android.media.effect.effects.RotateEffect",
                                PcmaResultTypes.PCMA_PHOTO_EDITING_ROTATE,
                                R.string.rotate
                        ).setTuner(new EffectTuner(false)
                {
                    @Override
                    public void tune_GL(Effect eff, float phase)
                    {
                        // A fixed angle that ignores phase. It is passed as an int, boxed to
                        // Integer, not as a float.
                        eff.setParameter("angle", -90);
                    }
                }
                );
    }

    public static EffectStep SATURATE(final float scale)
    {
        return
                new EffectStep
                        (
                                "android.media.effect.effects.SaturateEffect", PcmaResultTypes.PCMA_PHOTO_EDITING_SATURATE, R.string.saturate
                        ).setTuner(new EffectTuner()
                {
                    @Override
                    public void tune_GL(Effect eff, float phase)
                    {
                        // Nothing is clamped here, so a negative scale stays negative. With -0.5,
                        // phase 0.5 sets -0.25.
                        eff.setParameter("scale", interFloat(scale, phase));
                    }
                }
                );
    }

    public static EffectStep SHARPEN(final float scale)
    {
        return
                new EffectStep
                        (
                                "android.media.effect.effects.SharpenEffect", PcmaResultTypes.PCMA_PHOTO_EDITING_SHARPEN, R.string.sharpen
                        ).setTuner(new EffectTuner()
                {
                    @Override
                    public void tune_GL(Effect eff, float phase)
                    {
                        // Scales linearly with phase, like SATURATE.
                        eff.setParameter("scale", interFloat(scale, phase));
                    }
                }
                );
    }

    public static EffectStep TEMPERATURE(final float scale)
    {
        // The ratio runs from 0.5 at phase 0 to scale at phase 1. With 0.9 that gives 0.5 at
        // phase 0, 0.7 at phase 0.5 and 0.9 at phase 1.
        final float dscale = scale - 0.5f;
        return
                new EffectStep
                        (
                                "android.media.effect.effects.ColorTemperatureEffect", PcmaResultTypes.PCMA_PHOTO_EDITING_TEMPERATURE, R.string.temperature
                        ).setTuner(new EffectTuner()
                {
                    @Override
                    public void tune_GL(Effect eff, float phase)
                    {
                        // A scale below 0.5 makes dscale negative, so the ratio falls as the phase
                        // grows. With 0.3, phase 0.5 gives 0.4.
                        float ratio = 0.5f + dscale * phase;
                        eff.setParameter("scale", ratio);
                    }
                }
                );
    }

    public static EffectStep REDEYE()
    {
        // Built without a tuner, so hasParameterizedTuner is false for it.
        return
                new EffectStep
                        (
                                "android.media.effect.effects.RedEyeEffect", PcmaResultTypes.PCMA_PHOTO_EDITING_RED_EYE, R.string.redeye
                        );
    }

    // interpolation helpers

    private static float interFloat(float v_, float ratio_)
    {
        // A plain product with no clamping. Phase 0 gives 0, phase 1 returns v_ unchanged, and 2.0
        // at 0.75 gives 1.5.
        return v_ * ratio_;
    }

    // tuning func type

    public static abstract class EffectTuner
    {
        /**
         * Set once at construction. It is true from the no-argument constructor and false only
         * where a factory passes false, as FLIP and ROTATE do.
         */
        public final boolean takesParameters;

        /**
         * Package-private, so tuners can only be made inside this package, as the factories'
         * anonymous subclasses are.
         */
        EffectTuner(boolean takesParameters_)
        {
            this.takesParameters = takesParameters_;
        }

        EffectTuner()
        {
            // Defaults to true, which covers tuners that read the phase.
            this(true);
        }

        /**
         * Receives the effect to configure and a phase. The factories' tuners treat 1.0 as the
         * full configured value, while FLIP and ROTATE ignore the phase.
         */
        public abstract void tune_GL(Effect eff, float phaseSinceStart);
    }

}
