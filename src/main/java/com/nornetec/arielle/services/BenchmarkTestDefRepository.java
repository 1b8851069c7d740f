/*
 * A lookup contract keyed by BenchmarkTestKey: one call returns the test definition, another its
 * workload-set templates as an immutable list, and the third its single preset template.
 */
package com.nornetec.arielle.services;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.structure.BenchmarkTest;
import com.nornetec.arielle.model.structure.PresetTemplate;
import com.nornetec.arielle.model.structure.WorkloadSetTemplate;
import com.nornetec.arielle.model.types.BenchmarkTestKey;

public interface BenchmarkTestDefRepository {

    BenchmarkTest get(BenchmarkTestKey key);

    ImmutableList<WorkloadSetTemplate> findWorkloadSetRuns(BenchmarkTestKey key);

    PresetTemplate findPresetRuns(BenchmarkTestKey key);
}
