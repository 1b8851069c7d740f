package com.nornetec.arielle.model.si;

import com.google.common.collect.ImmutableList;

/**
 * The graphics cards found; the first one is the primary card. Without cards the first one is
 * an empty card.
 */
public class GpuzInfoXmlModel {

    private final ImmutableList<GpuXmlModel> gpus;
    private final GpuXmlModel firstGpu;

    public GpuzInfoXmlModel() {
        this(ImmutableList.<GpuXmlModel>of());
    }

    public GpuzInfoXmlModel(ImmutableList<GpuXmlModel> gpus) {
        this.gpus = gpus;
        this.firstGpu = gpus.isEmpty() ? new GpuXmlModel() : gpus.get(0);
    }

    public GpuXmlModel getFirstGpu() {
        return firstGpu;
    }

    public ImmutableList<GpuXmlModel> getGpus() {
        return gpus;
    }
}
