/*
 * Plain immutable InfoItem that pairs an info item type with its text value; both are returned
 * exactly as given to the constructor.
 */
package com.nornetec.arielle.model.impl;

import com.nornetec.arielle.model.InfoItem;
import com.nornetec.arielle.model.types.InfoItemType;

public class InfoItemImpl implements InfoItem {
  private final InfoItemType type;
  private final String value;

  public InfoItemImpl(InfoItemType type, String value) {
    this.type = type;
    this.value = value;
  }

  @Override
  public InfoItemType getType() {
    return type;
  }

  @Override
  public String getValue() {
    return value;
  }
}
