package com.nornetec.arielle.model;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.structure.SettingSource;
import com.nornetec.arielle.model.types.SettingType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A level of the run state tree (run, workload set, workload) that holds settings. A setting not
 * held locally is inherited from the parent.
 */
public abstract class AbstractWorkloadSettingSource implements SettingSource<ConcreteSetting> {
  private final List<ConcreteSetting> localSettings = new ArrayList<ConcreteSetting>();

  @Override
  public abstract AbstractWorkloadSettingSource getParent();

  @Override
  public ImmutableList<ConcreteSetting> getLocalSettings() {
    return ImmutableList.copyOf(localSettings);
  }

  /**
   * The local settings followed by the inherited ones they do not override.
   */
  public ImmutableList<ConcreteSetting> getSettings() {
    ImmutableList.Builder<ConcreteSetting> ret = ImmutableList.builder();
    ret.addAll(localSettings);
    if (getParent() != null) {
      for (ConcreteSetting setting : getParent().getSettings()) {
        if (!localSettings.contains(setting)) {
          ret.add(setting);
        }
      }
    }
    return ret.build();
  }

  /**
   * The local setting of this type, else the parent's; null when none holds it.
   */
  public ConcreteSetting getSettingByType(SettingType type) {
    for (ConcreteSetting setting : localSettings) {
      if (setting.getType() == type) {
        return setting;
      }
    }
    return getParent() == null ? null : getParent().getSettingByType(type);
  }

  @Override
  public void setSetting(ConcreteSetting setting) {
    removeSettingByType(setting.getType());
    localSettings.add(setting);
  }

  public void setSettings(List<ConcreteSetting> settings) {
    localSettings.clear();
    localSettings.addAll(settings);
  }

  @Override
  public void removeSettingByType(SettingType type) {
    for (Iterator<ConcreteSetting> it = localSettings.iterator(); it.hasNext(); ) {
      if (it.next().getType() == type) {
        it.remove();
      }
    }
  }

  /**
   * Removes the setting here and from every parent, so that a value set afterwards is not
   * shadowed or inherited.
   */
  public void removeSettingByTypeWithParentResolution(SettingType type) {
    for (AbstractWorkloadSettingSource source = this; source != null; source = source.getParent()) {
      source.removeSettingByType(type);
    }
  }
}
