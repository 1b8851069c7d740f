/*
 * Builds two detached DOM elements for benchmark test info: a benchmark_tests container with one
 * benchmark_test child per item, whose attributes come from the item's type, version and run type,
 * and a workload_sets container with one named workload_set child per type. Each method only
 * creates nodes from the given document and returns the container, so the caller must append it
 * where it belongs.
 */
package com.nornetec.arielle.serialization.xml.impl;

import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.types.WorkloadSetType;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the parts of benchmark/test_info: benchmark_tests (benchmark_test with name = the test's
 * camel case name, version, test_run_type) and workload_sets (workload_set with name).
 */
public final class TestInfoSerializer {
  private TestInfoSerializer() {
  }

  /**
   * Children keep the list's order; an empty list gives an empty benchmark_tests element.
   */
  public static Element serializeBenchmarkTestInfoItems(Document document, List<BenchmarkTestInfoItem> items) {
    Element tests = document.createElement("benchmark_tests");
    for (BenchmarkTestInfoItem item : items) {
      Element test = document.createElement("benchmark_test");
      test.setAttribute("name", item.getTestAndPresetType().getCamelCaseName());
      test.setAttribute("version", item.getBenchmarkTestVersion().getVersion().getVersionString());
      test.setAttribute("test_run_type", item.getTestRunType().name());
      tests.appendChild(test);
    }
    return tests;
  }

  /**
   * The collection's iteration order decides the order of the workload_set children.
   */
  public static Element serializeWorkloadSetTypes(Document document, Collection<? extends WorkloadSetType> types) {
    Element sets = document.createElement("workload_sets");
    for (WorkloadSetType type : types) {
      Element set = document.createElement("workload_set");
      set.setAttribute("name", type.getName());
      sets.appendChild(set);
    }
    return sets;
  }
}
