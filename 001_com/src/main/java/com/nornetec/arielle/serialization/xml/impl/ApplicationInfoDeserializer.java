package com.nornetec.arielle.serialization.xml.impl;

import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.InfoItem;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.serialization.SerializerBehavior;
import com.nornetec.arielle.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Reads the parts of benchmark/application_info: info items (name, value), and the legacy
 * test_versions (elements with name and version; the name is a test's or a family's camel case
 * name) and selected_workloads (selected_workload with name) that quirks turn into test_info.
 */
public final class ApplicationInfoDeserializer {
  private ApplicationInfoDeserializer() {
  }

  /**
   * An info item of a type the model does not know is UNKNOWN, or fails when STRICT.
   */
  public static InfoItem deserializeInfo(Element info, SerializerBehavior behavior) {
    Element nameElement = XmlUtil.getSingleChildElement(info, "name");
    Element valueElement = XmlUtil.findSingleChildElement(info, "value");
    String name = nameElement.getTextContent();
    InfoItemType type;
    try {
      type = InfoItemType.valueOf(name.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      if (behavior == SerializerBehavior.STRICT) {
        throw new IllegalArgumentException("Unknown info item " + name, e);
      }
      type = InfoItemType.UNKNOWN;
    }
    return new InfoItemImpl(type, valueElement == null ? null : valueElement.getTextContent());
  }

  public static List<BenchmarkTestVersion> deserializeTestVersions(Element testVersions, SerializerBehavior behavior,
      Product product) {
    List<BenchmarkTestVersion> ret = new ArrayList<BenchmarkTestVersion>();
    for (Element element : XmlUtil.getElementChildren(testVersions)) {
      String name = element.getAttribute("name");
      TestAndPresetType test = TestDb.findTestByCamelCaseName(name);
      if (test == null) {
        BenchmarkTestFamily family = BenchmarkTestFamily.tryParseCamelCaseName(name);
        test = family == null ? null : TestDb.findTest(family, family.getDefaultPreset());
      }
      if (test == null && behavior == SerializerBehavior.STRICT) {
        throw new IllegalArgumentException("Unknown test " + name + " of " + product);
      }
      if (test != null) {
        ret.add(new BenchmarkTestVersion(test, new Version(element.getAttribute("version"))));
      }
    }
    return ret;
  }

  public static ImmutableSet<WorkloadSetType> deserializeSelectedWorkloadSets(Element applicationInfo) {
    Element selected = XmlUtil.findSingleChildElement(applicationInfo, "selected_workloads");
    return selected == null ? ImmutableSet.<WorkloadSetType>of()
        : TestInfoDeserializer.deserializeWorkloadSets(selected, "selected_workload", SerializerBehavior.LOOSE);
  }
}
