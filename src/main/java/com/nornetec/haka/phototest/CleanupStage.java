/*
 * Final stage that releases everything the renderer holds and records how long that took, both
 * overall and for the GL part, as two millisecond results.
 */
package com.nornetec.haka.phototest;

import com.nornetec.haka.phototest.helpers.Results;

public class CleanupStage extends StageBase
{
    private final Renderer renderer;

    CleanupStage(Results res, Renderer renderer, StageBase next)
    {
        super(res, null, next);
        this.renderer = renderer;
    }

    @Override
    protected void cleanup()
    {
    }

    @Override
    protected String run2()
    {
        // outer_ms is stored as the worker total and inner_ms as the GL share of the release.
        Renderer.TimingPair times = this.renderer.releaseAll_any().get_ms();

        float ms_total = times.outer_ms;
        float ms_gl = times.inner_ms;

        res.add("Cleanup_gl", "ms", ms_gl);
        res.add("Cleanup_worker", "ms", ms_total);

        return null;
    }

    @Override
    protected int getProgressStepsMine_UI()
    {
        // Adds no progress steps to the UI.
        return 0;
    }

}
