/*
 * Holds the setting templates read by Jackson from a "settings" property. A missing or null list
 * becomes an empty immutable list, so getSettings never returns null.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

/**
 * Setting definitions shared by several workloads (a file that workload templates include).
 */
public class SettingsTemplate {
    private final ImmutableList<SettingTemplate> settings;

    @JsonCreator
    public SettingsTemplate(@JsonProperty("settings") ImmutableList<SettingTemplate> settings) {
        this.settings = settings == null ? ImmutableList.<SettingTemplate>of() : settings;
    }

    public ImmutableList<SettingTemplate> getSettings() {
        return settings;
    }
}
