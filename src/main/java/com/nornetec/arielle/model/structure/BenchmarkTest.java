package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.structure.impl.BenchmarkTestImpl;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * A test family's product database entry (its settings.json): the preset templates and the
 * settings shared by the family.
 */
@JsonDeserialize(as = BenchmarkTestImpl.class)
public interface BenchmarkTest {
    /**
     * Null when the test has no such preset.
     */
    PresetTemplate getPresetTemplate(TestAndPresetType type);

    ImmutableCollection<PresetTemplate> getPresetTemplates();

    SettingsTemplate getSettingsTemplate();

    ImmutableList<WorkloadTemplate> getWorkloadTemplates();

    BenchmarkTestFamily getBenchmarkTestFamily();

    Product getProduct();

    Version getBenchmarkTestVersion();
}
