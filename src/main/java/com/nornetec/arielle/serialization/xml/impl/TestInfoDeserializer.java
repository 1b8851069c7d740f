/*
 * Rebuilds benchmark test entries and workload set types from test_info XML. Input comes either
 * from a whole benchmark document or from elements handed over by the run state reader and
 * ApplicationInfoDeserializer. Tests are matched by camel case name in TestDb, which is loaded for
 * the result's product on a miss; sets are matched by name through WorkloadSetTypeUtil.
 */
package com.nornetec.arielle.serialization.xml.impl;

import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.serialization.SerializerBehavior;
import com.nornetec.arielle.util.WorkloadSetTypeUtil;
import com.nornetec.arielle.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads what TestInfoSerializer writes. With STRICT behavior a test or set the model does not
 * know fails with IllegalArgumentException; otherwise it is left out.
 */
public final class TestInfoDeserializer {
  private TestInfoDeserializer() {
  }

  public static List<BenchmarkTestInfoItem> deserializeBenchmarkTestInfo(Document document, SerializerBehavior behavior,
      Product product) {
    // The root is looked up as benchmark, and a document without test_info or benchmark_tests
    // yields an empty mutable list rather than failing.
    Element testInfo = XmlUtil.findSingleChildElement(XmlUtil.getRootElement(document, "benchmark"), "test_info");
    Element tests = testInfo == null ? null : XmlUtil.findSingleChildElement(testInfo, "benchmark_tests");
    return tests == null ? new ArrayList<BenchmarkTestInfoItem>() : deserializeBenchmarkTests(tests, behavior, product);
  }

  /**
   * A test not loaded yet loads the tests of the result's product first (a reader such as the
   * exporter may open results before any test is loaded).
   */
  static List<BenchmarkTestInfoItem> deserializeBenchmarkTests(Element tests, SerializerBehavior behavior,
      Product product) {
    List<BenchmarkTestInfoItem> items = new ArrayList<BenchmarkTestInfoItem>();
    for (Element test : XmlUtil.getElementChildren(tests, "benchmark_test")) {
      String name = test.getAttribute("name");
      TestAndPresetType type = TestDb.findTestByCamelCaseName(name);
      // Each name still missing triggers another load call and a second lookup, so a document with
      // several unknown tests calls load once per such test.
      if (type == null) {
        TestDb.load(BenchmarkTestFamily.getByProduct(product));
        type = TestDb.findTestByCamelCaseName(name);
      }
      if (type == null && behavior == SerializerBehavior.STRICT) {
        throw new IllegalArgumentException("Unknown test " + name);
      }
      // In loose mode a test that is still unknown after loading is skipped. TestRunType.valueOf
      // throws IllegalArgumentException on an unknown run type in either mode.
      if (type != null) {
        items.add(new BenchmarkTestInfoItem(new BenchmarkTestVersion(type, new Version(test.getAttribute("version"))),
            TestRunType.valueOf(test.getAttribute("test_run_type"))));
      }
    }
    return items;
  }

  static ImmutableSet<WorkloadSetType> deserializeWorkloadSets(Element sets, String childName,
      SerializerBehavior behavior) {
    // childName lets one loop read both workload_sets/workload_set and the legacy
    // selected_workloads/selected_workload. The ImmutableSet drops a repeated set and keeps
    // first-seen order.
    ImmutableSet.Builder<WorkloadSetType> ret = ImmutableSet.builder();
    for (Element set : XmlUtil.getElementChildren(sets, childName)) {
      String name = set.getAttribute("name");
      WorkloadSetType type = WorkloadSetTypeUtil.safeFindByName(name);
      // safeFindByName reports no match as UNKNOWN, which never enters the result: strict mode
      // throws and loose mode skips it.
      if (type == WorkloadSetTypeEnum.UNKNOWN && behavior == SerializerBehavior.STRICT) {
        throw new IllegalArgumentException("Unknown workload set " + name);
      }
      if (type != WorkloadSetTypeEnum.UNKNOWN) {
        ret.add(type);
      }
    }
    return ret.build();
  }
}
