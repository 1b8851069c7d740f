package com.nornetec.arielle.productdb;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.scores.EvaluationMode;
import com.nornetec.arielle.model.scores.ScoreEvaluator;

import java.util.ArrayList;
import java.util.List;

/**
 * The score formula scripts of one test, run in order: a later one reads the scores an earlier
 * one computed.
 */
public class ScoreFormulas {
  private List<String> formulas = new ArrayList<>();

  public List<String> getFormulas() {
    return formulas;
  }

  public void setFormulas(List<String> formulas) {
    this.formulas = formulas;
  }

  /**
   * Paths not starting with '/' are made relative to directory.
   */
  public void applyDirectoryToRelativePaths(String directory) {
    List<String> resolved = new ArrayList<>();
    for (String formula : formulas) {
      resolved.add(formula.startsWith("/") ? formula : directory + "/" + formula);
    }
    formulas = resolved;
  }

  /**
   * Adds the scores to the run state; the scripts are read through loaderClass, or this class
   * when it is null.
   */
  public void applyFormulas(BenchmarkRunState runState, Class<?> loaderClass) {
    Class<?> loader = loaderClass != null ? loaderClass : ScoreFormulas.class;
    for (String formula : formulas) {
      new ScoreEvaluator(EvaluationMode.LOOSE).evaluate(runState, loader, formula);
    }
  }
}
