package com.nornetec.arielle.serialization.xml.impl;

import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.InfoItem;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.serialization.SerializerBehavior;
import com.nornetec.arielle.util.XmlUtil;

import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Reads the parts of benchmark/application_info: info items (name, value), and the legacy
 * selected_workloads (selected_workload with name) that quirks turn into test_info.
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

  public static ImmutableSet<WorkloadSetType> deserializeSelectedWorkloadSets(Element applicationInfo) {
    Element selected = XmlUtil.findSingleChildElement(applicationInfo, "selected_workloads");
    return selected == null ? ImmutableSet.<WorkloadSetType>of()
        : TestInfoDeserializer.deserializeWorkloadSets(selected, "selected_workload", SerializerBehavior.LOOSE);
  }
}
