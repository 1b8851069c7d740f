/*
 * Jackson builds a preset from its combined test-and-preset type, its test version, its workload
 * sets and its settings, and the constructor passes both lists through TemplateUtil.orEmpty.
 * Callers read the workload sets in order, the set of their distinct types, or the run-level
 * settings converted to ConcreteSetting objects by TemplateUtil.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadSetType;

/**
 * One preset of a test as the product database defines it: its version, its run-level settings
 * and its workload sets in run order.
 */
public class PresetTemplate {
    private final TestAndPresetType testAndPresetType;
    private final Version testVersion;
    private final ImmutableList<WorkloadSetTemplate> workloadSets;
    private final ImmutableList<SettingTemplate> settings;

    /**
     * Jackson calls this constructor with the JSON fields matched by property name; a field absent
     * from the JSON arrives as null.
     */
    @JsonCreator
    public PresetTemplate(@JsonProperty("testAndPresetType") TestAndPresetType testAndPresetType,
            @JsonProperty("testVersion") Version testVersion,
            @JsonProperty("workloadSets") ImmutableList<WorkloadSetTemplate> workloadSets,
            @JsonProperty("settings") ImmutableList<SettingTemplate> settings) {
        this.testAndPresetType = testAndPresetType;
        this.testVersion = testVersion;
        this.workloadSets = TemplateUtil.orEmpty(workloadSets);
        this.settings = TemplateUtil.orEmpty(settings);
    }

    public Preset getType() {
        // Derived from the combined test-and-preset type, so a preset read without
        // testAndPresetType throws NullPointerException here.
        return testAndPresetType.getPreset();
    }

    public TestAndPresetType getTestAndPresetType() {
        return testAndPresetType;
    }

    public Version getTestVersion() {
        return testVersion;
    }

    public ImmutableList<WorkloadSetTemplate> getWorkloadSets() {
        return workloadSets;
    }

    public ImmutableSet<WorkloadSetType> getWorkloadSetTypes() {
        // The builder keeps first-seen order and drops duplicates. Two workload sets of the same
        // type therefore give one entry, and an empty list gives an empty set.
        ImmutableSet.Builder<WorkloadSetType> ret = ImmutableSet.builder();
        for (WorkloadSetTemplate set : workloadSets) {
            ret.add(set.getType());
        }
        return ret.build();
    }

    public ImmutableList<ConcreteSetting> getModelSettings() {
        // Nothing is cached; each call hands the stored templates to TemplateUtil.toModelSettings
        // again.
        return TemplateUtil.toModelSettings(settings);
    }
}
