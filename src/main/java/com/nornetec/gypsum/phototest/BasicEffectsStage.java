/*
 * Supplies the base EffectsStage with a source picture and an ordered chain of steps for each of
 * twelve stages. The steps come from the render, third-party and effect step factories, and
 * several chains end with the shared save step. Stage 2 also passes the crop size to its crop
 * step. A stage number with no case throws IllegalArgumentException.
 */
package com.nornetec.gypsum.phototest;

import com.nornetec.gypsum.phototest.helpers.Results;

public class BasicEffectsStage extends EffectsStage
{
	// Stage number (1-based) selects the source picture and its chain of steps
	@Override
	protected EffectsStage.StageParams getBehaviour() {
		final SaveStep save = SaveStep.SAVE_STEP;
		final int crop = cropValue;

		switch (stageN) {
		case 1:
			return new StageParams(PIC[0], RenderStep.BLUR(), new RenderStep.ConvRenderStep(RenderStep.sharpen3x3, "sharpen3x3"), new RenderStep.ConvRenderStep(RenderStep.emboss3x3, "emboss3x3"), save);

		case 2:
			return new StageParams(PIC[2],
				ThirdPartyStep.FLIP(), ThirdPartyStep.RGBADJUST(), ThirdPartyStep.CONTRAST(),
				ThirdPartyStep.ROTATE_ANDROID(), ThirdPartyStep.CROP(crop), ThirdPartyStep.EXPOSURE());

		case 3:
			return new StageParams(PIC[1], EffectStep.CROSSPROCESS());

		case 4:
			return new StageParams(PIC[11], EffectStep.FLIP(), save);

		case 5:
			return new StageParams(PIC[4], EffectStep.CONTRAST(1.4F), EffectStep.AUTOFIX(1.0F));

		case 6:
			return new StageParams(PIC[5], EffectStep.GRAIN(1.0F), EffectStep.ROTATE(), save);

		case 7:
			return new StageParams(PIC[6], EffectStep.LOMOISH());

		case 8:
			return new StageParams(PIC[7], EffectStep.GRAYSCALE(), save);

		case 9:
			return new StageParams(PIC[8], EffectStep.SATURATE(0.5F));

		case 10:
			return new StageParams(PIC[9], EffectStep.DOCUMENTARY(), EffectStep.SHARPEN(0.5F));

		case 11:
			return new StageParams(PIC[10], EffectStep.TEMPERATURE(0.9F));

		case 12:
			return new StageParams(PIC[3], EffectStep.FILLLIGHT(0.8F), EffectStep.FISHEYE(0.5F), save);

		default:
			throw new IllegalArgumentException("No such stage: " + stageN);
		}
	}

	public static final int cropValue = 1600;

    /**
     * Stages use the pictures out of index order; for example, stage 2 uses PIC[2] and stage 3
     * uses PIC[1]. Each of the twelve entries is used by exactly one stage.
     */
    private static final String[] PIC = new String[]{
            "backpacker.jpg",		// 0
            "canoe.jpg",			// 1
            "climber.jpg",			// 2
            "fasteners.jpg",		// 3
            "glacier.jpg",			// 4
            "icecave.jpg",			// 5
            "mountain.jpg",			// 6
            "polarbear.jpg",		// 7
            "polarbears.jpg",		// 8
            "puffins.jpg",			// 9
            "sea.jpg",				// 10
            "sunset.jpg",			// 11
	};

    /**
     * Adding a picture raises STAGE_MAX without adding a switch case, so the new stage number
     * would reach the default branch and throw.
     */
    public static final int STAGE_MAX = PIC.length;

	BasicEffectsStage(Config conf, Results res, PhotoWorkload workload, int number, StageBase backlink) {
		super(conf, res, workload, number, backlink);
	}
}
