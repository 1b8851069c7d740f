/*
 * Reports no progress steps of its own and does no extra cleanup. When run, it releases all
 * renderer resources and records the GL-side and worker-side milliseconds of that release as
 * Cleanup_gl and Cleanup_worker results.
 */
package com.nornetec.gypsum.phototest;

import com.nornetec.gypsum.phototest.helpers.Results;

public class CleanupStage extends StageBase
{
	CleanupStage(Results res, PhotoWorkload photoWorkload, Renderer rden, StageBase top)
	{
		super(res, photoWorkload, top);
		renderer = rden;
	}

	@Override
	protected int getProgressStepsMine_UI()
	{
		return 0;
	}

	@Override
	protected void cleanup()
	{}

	@Override
	protected String run2()
	{
		Renderer.TimingPair t = renderer.releaseAll_any().get_ms();

		res.add("Cleanup_gl", "ms", t.inner_ms);
		res.add("Cleanup_worker", "ms", t.outer_ms);

		return null;
	}

	private final Renderer renderer;
}
