package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.SettingType;

/**
 * A typed setting value, readable in the forms the workloads need.
 */
public interface Setting {
  SettingType getType();

  Object getValue();

  String getStringValue();

  int getIntValue();

  float getFloatValue();

  double getDoubleValue();

  boolean getBooleanValue();
}
