/*
 * Describes one benchmark test: its family and preset are fixed at construction, its recommended
 * flag can change later, and its hidden flag is kept out of JSON. The two shorter constructors
 * delegate to the four-argument one, with recommended and hidden defaulting to false.
 */
package com.nornetec.chops.uimodel.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;

public class BenchmarkTestDto {

    private final BenchmarkTestFamily benchmarkTestFamily;
    private final Preset preset;
    /**
     * The only non-final field, changed through setRecommended after construction.
     */
    private boolean recommended;
    private final boolean hidden;

    public BenchmarkTestDto(BenchmarkTestFamily benchmarkTestFamily, Preset preset, boolean recommended, boolean hidden) {
        this.benchmarkTestFamily = benchmarkTestFamily;
        this.preset = preset;
        this.recommended = recommended;
        this.hidden = hidden;
    }

    public BenchmarkTestDto(BenchmarkTestFamily benchmarkTestFamily, Preset preset, boolean recommended) {
        this(benchmarkTestFamily, preset, recommended, false);
    }

    public BenchmarkTestDto(BenchmarkTestFamily benchmarkTestFamily, Preset preset) {
        this(benchmarkTestFamily, preset, false, false);
    }

    public BenchmarkTestFamily getBenchmarkTestFamily() {
        return benchmarkTestFamily;
    }

    public Preset getPreset() {
        return preset;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    public boolean isRecommended() {
        return recommended;
    }

    /**
     * Putting JsonIgnore on the getter keeps hidden out of serialized output while code can still
     * read it.
     */
    @JsonIgnore
    public boolean isHidden() {
        return hidden;
    }
}
