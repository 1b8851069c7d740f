package com.nornetec.arielle.quirks.plugins;

import com.google.common.collect.ImmutableMap;
import com.nornetec.arielle.model.structure.PresetTemplate;
import com.nornetec.arielle.model.testdbloaders.AllTestAndPresetTypes;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.productdb.ProductDb;

import java.util.HashMap;
import java.util.Map;

/**
 * The test a workload set is run in, from the run templates of the product database.
 */
public final class WorkloadSetToTestMapping {

  private static ImmutableMap<WorkloadSetType, TestAndPresetType> tests;

  private WorkloadSetToTestMapping() {
  }

  /**
   * The test whose run template has the workload set; the UNKNOWN test when none has it.
   */
  public static synchronized TestAndPresetType findTestAndPresetType(WorkloadSetType workloadSet) {
    if (tests == null) {
      Map<WorkloadSetType, TestAndPresetType> map = new HashMap<>();
      for (ProductDb.Entry entry : new ClasspathBenchmarkTestDefRepository().loadFullDb().getEntries().values()) {
        for (PresetTemplate template : entry.getBenchmarkTestRunTemplates().values()) {
          for (WorkloadSetType type : template.getWorkloadSetTypes()) {
            map.putIfAbsent(type, template.getTestAndPresetType());
          }
        }
      }
      tests = ImmutableMap.copyOf(map);
    }
    TestAndPresetType test = tests.get(workloadSet);
    return test == null ? AllTestAndPresetTypes.UNKNOWN : test;
  }
}
