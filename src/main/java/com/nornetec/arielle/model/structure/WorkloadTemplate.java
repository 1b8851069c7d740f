package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.productdb.BenchmarkTestDefRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * A workload as the product database defines it, with its settings. "includes" names settings
 * files (relative to the including file) whose settings the workload also has, unless it defines
 * them itself.
 */
public class WorkloadTemplate {
    private final WorkloadType type;
    private final ImmutableList<String> includes;
    private ImmutableList<SettingTemplate> settings;

    @JsonCreator
    public WorkloadTemplate(@JsonProperty("type") WorkloadType type,
            @JsonProperty("settings") ImmutableList<SettingTemplate> settings,
            @JsonProperty("includes") ImmutableList<String> includes) {
        this.type = type;
        this.settings = TemplateUtil.orEmpty(settings);
        this.includes = TemplateUtil.orEmpty(includes);
    }

    public WorkloadType getType() {
        return type;
    }

    public ImmutableList<SettingTemplate> getSettings() {
        return settings;
    }

    public ImmutableList<ConcreteSetting> getModelSettings() {
        return TemplateUtil.toModelSettings(settings);
    }

    /**
     * Adds the settings of the included files; resource is the path of the including file.
     */
    public void resolveIncludes(String resource, BenchmarkTestDefRepository repository) {
        String folder = resource.substring(0, resource.lastIndexOf('/') + 1);
        List<SettingTemplate> merged = new ArrayList<SettingTemplate>(settings);
        for (String include : includes) {
            String path = java.net.URI.create(include.startsWith("/") ? include : folder + include).normalize().getPath();
            for (SettingTemplate included : repository.getSettingsTemplate(path).getSettings()) {
                boolean defined = false;
                for (SettingTemplate own : merged) {
                    defined |= own.getType() == included.getType();
                }
                if (!defined) {
                    merged.add(included);
                }
            }
        }
        settings = ImmutableList.copyOf(merged);
    }
}
