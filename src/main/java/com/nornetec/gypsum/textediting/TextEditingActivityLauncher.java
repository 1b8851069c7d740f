/*
 * Sets up a benchmark run for the text-editing workload on top of BaseBenchmarkRunActivity.
 * onCreate makes sure the application is fully initialised and that Booga has an AndroidFiles over
 * this activity's assets before the base class runs. The overrides then give the base class the
 * test family, version, preset and workload activity to use. When the run ends, finalizeResult
 * scores the run state, if there is one, against a score file in loose mode.
 */
package com.nornetec.gypsum.textediting;

import android.app.Activity;
import android.os.Bundle;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.scores.EvaluationMode;
import com.nornetec.arielle.model.scores.ScoreEvaluator;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.files.impl.AndroidFiles;
import com.nornetec.booga.workload.BaseBenchmarkRunActivity;
import com.nornetec.gypsum.GypsumApplication;

public class TextEditingActivityLauncher extends BaseBenchmarkRunActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Started on its own, the app is initialised first, as PcmaWorkActivity does.
    if (!GypsumApplication.getInstance().isFullInitialized()) {
      GypsumApplication.getInstance().fullInitialize();
    }
    // Booga is set up before super.onCreate, so anything the base class does during creation
    // already finds it initialised.
    Booga.init(new AndroidFiles(getAssets()));
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void finalizeResult() {
    BenchmarkRunState tmp_state = getBenchmarkRunState();
    // With no run state there is nothing to evaluate, so scoring is skipped.
    if (tmp_state != null) {
      ScoreEvaluator evaluator = new ScoreEvaluator(EvaluationMode.LOOSE);
      evaluator.evaluate(tmp_state, ScoreEvaluator.class, "/productdb/pcma/1.2/writing.fmscore");
    }
  }

  @Override
  protected BenchmarkTestFamily getBenchmarkTestFamily() {
    return BenchmarkTestFamily.PCMA_WORK;
  }

  @Override
  protected Version getVersion() {
    return new Version("0.1");
  }

  @Override
  protected Preset getPreset() {
    return Preset.DEFAULT;
  }

  @Override
  protected Class<? extends Activity> getWorkloadActivityClass(Workload workload) {
    // Every workload maps to the same activity class, whatever the argument.
    return TextEditingWorkload.class;
  }

  @Override
  public boolean isWorkloadCleanedUp() {
    return true;
  }

  @Override
  protected boolean isShowFinalErrorDialog() {
    return false;
  }
}
