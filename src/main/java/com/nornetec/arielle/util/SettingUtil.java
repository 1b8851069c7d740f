/*
 * Looks up a setting in a list by its type, with a fallback.
 */
package com.nornetec.arielle.util;

import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.types.SettingType;

import java.util.List;

public final class SettingUtil {
  private SettingUtil() {
  }

  /**
   * The setting of this type in the list, else defaultSetting.
   */
  public static ConcreteSetting findSettingByType(List<ConcreteSetting> settings, ConcreteSetting defaultSetting,
      SettingType type) {
    // Scans in list order, so with duplicate types the first one wins; an empty list yields
    // defaultSetting, which may be null.
    for (ConcreteSetting setting : settings) {
      if (setting.getType() == type) {
        return setting;
      }
    }
    return defaultSetting;
  }
}
