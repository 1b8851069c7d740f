package com.nornetec.arielle.productdb;

import com.nornetec.arielle.model.types.TestAndPresetType;

import java.util.HashMap;
import java.util.Map;

/**
 * The contents of a family's scoreFormulas.json: the score formulas of each preset, keyed by the
 * preset's constant name.
 */
public class BenchmarkTestFamilyScoreFormulas {
  private Map<String, ScoreFormulas> presets = new HashMap<>();

  public Map<String, ScoreFormulas> getPresets() {
    return presets;
  }

  public void setPresets(Map<String, ScoreFormulas> presets) {
    this.presets = presets;
  }

  public ScoreFormulas getFormulas(TestAndPresetType testAndPresetType) {
    ScoreFormulas formulas = presets.get(testAndPresetType.getPreset().name());
    if (formulas == null) {
      throw new IllegalArgumentException("no score formulas for " + testAndPresetType);
    }
    return formulas;
  }
}
