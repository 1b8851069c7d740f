/*
 * Lookups by test: its definition, workload set and preset run templates, and score formulas.
 * Lookups by other keys: settings templates by resource and DLC definitions by product version.
 * loadFullDb returns everything as one ProductDb, which WorkloadSetToTestMapping scans to build
 * its workload set to test table.
 */
package com.nornetec.arielle.productdb;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.structure.BenchmarkTest;
import com.nornetec.arielle.model.structure.PresetTemplate;
import com.nornetec.arielle.model.structure.SettingsTemplate;
import com.nornetec.arielle.model.structure.WorkloadSetTemplate;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.arielle.model.types.ProductVersionKey;

/**
 * The product database: test definitions, DLCs and score formulas per product version.
 */
public interface BenchmarkTestDefRepository {
  BenchmarkTest get(BenchmarkTestKey testKey);

  ImmutableList<WorkloadSetTemplate> findWorkloadSetRuns(BenchmarkTestKey testKey);

  PresetTemplate findPresetRuns(BenchmarkTestKey testKey);

  SettingsTemplate getSettingsTemplate(String resource);

  ImmutableList<DlcDefinition> findDlcDefinitions(ProductVersionKey productVersionKey);

  ScoreFormulas findScoreFormulas(BenchmarkTestKey testKey);

  ProductDb loadFullDb();
}
