/*
 * Jackson builds this from an object with "name" and "settings" fields. The settings list passes
 * through TemplateUtil.orEmpty before it is stored, while the name is kept exactly as read.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

/**
 * A named, ready-made choice of settings for a test, offered next to its presets.
 */
public class CuratedSettings {
    private final String name;
    private final ImmutableList<SettingTemplate> settings;

    /**
     * Jackson matches the JSON fields to these parameters by property name; a field missing from
     * the JSON arrives as null.
     */
    @JsonCreator
    public CuratedSettings(@JsonProperty("name") String name,
            @JsonProperty("settings") ImmutableList<SettingTemplate> settings) {
        this.name = name;
        this.settings = TemplateUtil.orEmpty(settings);
    }

    public String getName() {
        return name;
    }

    public ImmutableList<SettingTemplate> getSettings() {
        return settings;
    }
}
