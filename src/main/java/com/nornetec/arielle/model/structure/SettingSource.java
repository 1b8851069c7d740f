package com.nornetec.arielle.model.structure;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.types.SettingType;

/**
 * Something that holds settings of type T and may inherit more from a parent.
 */
public interface SettingSource<T> {
  SettingSource<T> getParent();

  ImmutableList<T> getLocalSettings();

  void removeSettingByType(SettingType type);

  void setSetting(T setting);
}
