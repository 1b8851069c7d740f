/*
 * Supplies, for each of twelve numbered stages, the picture to load and the ordered list of steps
 * to run on it, which the EffectsStage base obtains through getBehaviour. The stage number fixed
 * at construction selects one case, and each of the twelve pictures is used by exactly one stage,
 * in a shuffled order.
 */
package com.nornetec.haka.phototest;

import com.nornetec.haka.phototest.helpers.Results;

public class BasicEffectsStage extends EffectsStage
{
    /**
     * Passed to the third-party crop step in stage 2.
     */
    public static final int cropValue = 1600;

    private static final String[] PIC = {"backpacker.jpg",
            "canoe.jpg",
            "climber.jpg",
            "fasteners.jpg",
            "glacier.jpg",
            "icecave.jpg",
            "mountain.jpg",
            "polarbear.jpg",
            "polarbears.jpg",
            "puffins.jpg",
            "sea.jpg",
            "sunset.jpg"};
    /**
     * Stage numbers run from 1 to STAGE_MAX, which is 12 here. Tying it to PIC.length keeps the
     * count in step with the picture list.
     */
    public static final int STAGE_MAX = PIC.length;

    BasicEffectsStage(Config cfg_, Results res_, PhotoWorkload ea_, int n, StageBase next)
    {
        super(cfg_, res_, ea_, n, next);
    }

    @Override
    protected StageParams getBehaviour()
    {
        // Stages 1, 4, 6, 8 and 12 end their list with this one shared save step; the other stages
        // have none.
        final SaveStep SAVE = SaveStep.SAVE_STEP;

        switch (this.stageN)
        {
            case 1:
                // Steps are listed in the order they are passed. For example, stage 1 blurs
                // backpacker.jpg, applies the 3x3 sharpen and emboss kernels, and then saves.
                return new StageParams(PIC[0],
                        RenderStep.BLUR(),
                        new RenderStep.ConvRenderStep(RenderStep.sharpen3x3, "sharpen3x3"),
                        new RenderStep.ConvRenderStep(RenderStep.emboss3x3, "emboss3x3"), SAVE
                );
            case 2:
                return new StageParams(PIC[2],
                        ThirdPartyStep.FLIP(),
                        ThirdPartyStep.RGBADJUST(),
                        ThirdPartyStep.CONTRAST(),
                        ThirdPartyStep.ROTATE_ANDROID(),
                        ThirdPartyStep.CROP(cropValue),
                        ThirdPartyStep.EXPOSURE()
                );
            case 3:
                return new StageParams(PIC[1], EffectStep.CROSSPROCESS());
            case 4:
                return new StageParams(PIC[11], EffectStep.FLIP(), SAVE);
            case 5:
                return new StageParams(PIC[4], EffectStep.CONTRAST(1.4f), EffectStep.AUTOFIX(1.0f));
            case 6:
                return new StageParams(PIC[5], EffectStep.GRAIN(1.0f), EffectStep.ROTATE(), SAVE);
            case 7:
                return new StageParams(PIC[6], EffectStep.LOMOISH());
            case 8:
                return new StageParams(PIC[7], EffectStep.GRAYSCALE(), SAVE);
            case 9:
                return new StageParams(PIC[8], EffectStep.SATURATE(0.5f));
            case 10:
                return new StageParams(PIC[9], EffectStep.DOCUMENTARY(), EffectStep.SHARPEN(0.5f));
            case 11:
                return new StageParams(PIC[10], EffectStep.TEMPERATURE(0.9f));
            case 12:
                return new StageParams(PIC[3], EffectStep.FILLLIGHT(0.8f), EffectStep.FISHEYE(0.5f), SAVE);
            // Any number outside 1 to 12, including 0, is rejected here rather than mapped to a
            // picture.
            default:
                throw new IllegalArgumentException("No such stage: "+this.stageN);
        }
    }
}
