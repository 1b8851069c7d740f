/*
 * A benchmark test: preset templates keyed by their test-and-preset type, plus a shared settings
 * template. fromJson turns Jackson's preset list into that map and substitutes an empty settings
 * template when none is given. Family, product and version all come from the first map entry, so
 * with no presets those methods throw NoSuchElementException.
 */
package com.nornetec.arielle.model.structure.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.structure.BenchmarkTest;
import com.nornetec.arielle.model.structure.PresetTemplate;
import com.nornetec.arielle.model.structure.SettingsTemplate;
import com.nornetec.arielle.model.structure.WorkloadSetTemplate;
import com.nornetec.arielle.model.structure.WorkloadTemplate;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;

import java.util.List;

public class BenchmarkTestImpl implements BenchmarkTest {
    private final ImmutableMap<TestAndPresetType, PresetTemplate> presetTemplates;
    private final SettingsTemplate settingsTemplate;

    public BenchmarkTestImpl(ImmutableMap<TestAndPresetType, PresetTemplate> presetTemplates,
            SettingsTemplate settingsTemplate) {
        this.presetTemplates = presetTemplates;
        this.settingsTemplate = settingsTemplate;
    }

    @JsonCreator
    public static BenchmarkTestImpl fromJson(@JsonProperty("presetTemplates") List<PresetTemplate> presets,
            @JsonProperty("settingsTemplate") SettingsTemplate settingsTemplate) {
        // A missing presetTemplates list arrives as null and the loop throws NullPointerException.
        // Two presets with the same type make build throw IllegalArgumentException, because
        // ImmutableMap rejects duplicate keys.
        ImmutableMap.Builder<TestAndPresetType, PresetTemplate> map = ImmutableMap.builder();
        for (PresetTemplate preset : presets) {
            map.put(preset.getTestAndPresetType(), preset);
        }
        return new BenchmarkTestImpl(map.build(),
                settingsTemplate == null ? new SettingsTemplate(null) : settingsTemplate);
    }

    @Override
    public PresetTemplate getPresetTemplate(TestAndPresetType type) {
        // Null when no preset has that type.
        return presetTemplates.get(type);
    }

    @Override
    public ImmutableCollection<PresetTemplate> getPresetTemplates() {
        return presetTemplates.values();
    }

    @Override
    public SettingsTemplate getSettingsTemplate() {
        return settingsTemplate;
    }

    @Override
    public ImmutableList<WorkloadTemplate> getWorkloadTemplates() {
        // Collects the workloads of every preset's workload sets in map order. A workload reached
        // through several presets appears once for each.
        ImmutableList.Builder<WorkloadTemplate> ret = ImmutableList.builder();
        for (PresetTemplate preset : presetTemplates.values()) {
            for (WorkloadSetTemplate set : preset.getWorkloadSets()) {
                ret.addAll(set.getWorkloads());
            }
        }
        return ret.build();
    }

    private TestAndPresetType firstTest() {
        // ImmutableMap keeps insertion order, so this is the type of the first preset in the JSON
        // list.
        return presetTemplates.keySet().iterator().next();
    }

    @Override
    public BenchmarkTestFamily getBenchmarkTestFamily() {
        return firstTest().getBenchmarkTestFamily();
    }

    @Override
    public Product getProduct() {
        return getBenchmarkTestFamily().getProduct();
    }

    @Override
    public Version getBenchmarkTestVersion() {
        // Reads the same first entry as firstTest, through the values instead of the keys.
        return presetTemplates.values().iterator().next().getTestVersion();
    }
}
