package com.nornetec.arielle.model;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.types.InfoItemType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Application information of a run, at most one item per type.
 */
public class ApplicationInfo {
  private final Map<InfoItemType, InfoItem> items = new LinkedHashMap<InfoItemType, InfoItem>();

  /**
   * Null when there is no item of this type.
   */
  public InfoItem getInfoItem(InfoItemType type) {
    return items.get(type);
  }

  public void setInfo(InfoItem item) {
    items.put(item.getType(), item);
  }

  public ImmutableList<InfoItem> getInfoItems() {
    return ImmutableList.copyOf(items.values());
  }
}
