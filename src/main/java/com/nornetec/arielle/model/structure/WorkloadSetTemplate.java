/*
 * A Jackson-built workload set: its type, its workload templates, and setting templates that
 * getModelSettings converts into model settings. The constructor turns null workload or setting
 * lists into empty lists.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;

/**
 * A workload set as the product database defines it.
 */
public class WorkloadSetTemplate {
    /**
     * Stored as WorkloadSetType, though Jackson reads it as WorkloadSetTypeEnum. It stays null
     * when "type" is absent.
     */
    private final WorkloadSetType type;
    private final ImmutableList<WorkloadTemplate> workloads;
    private final ImmutableList<SettingTemplate> settings;

    @JsonCreator
    public WorkloadSetTemplate(@JsonProperty("type") WorkloadSetTypeEnum type,
            @JsonProperty("workloads") ImmutableList<WorkloadTemplate> workloads,
            @JsonProperty("settings") ImmutableList<SettingTemplate> settings) {
        this.type = type;
        this.workloads = TemplateUtil.orEmpty(workloads);
        this.settings = TemplateUtil.orEmpty(settings);
    }

    public WorkloadSetType getType() {
        return type;
    }

    public ImmutableList<WorkloadTemplate> getWorkloads() {
        return workloads;
    }

    /**
     * Builds a new converted list on each call, in template order.
     */
    public ImmutableList<ConcreteSetting> getModelSettings() {
        return TemplateUtil.toModelSettings(settings);
    }
}
