/*
 * Starts the web-test benchmark through the BaseBenchmarkRunActivity framework. It makes sure the
 * application and Booga are initialised, then tells the base class the test family, preset,
 * version and workload activity to run, which is always WebTestWorkload. After the run it scores
 * the stored run state against the webtest score file.
 */
package com.nornetec.gypsum.webtest;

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

public class WebTestActivityLauncher extends BaseBenchmarkRunActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Started on its own, the app is initialised first, as PcmaWorkActivity does.
    if (!GypsumApplication.getInstance().isFullInitialized()) {
      GypsumApplication.getInstance().fullInitialize();
    }
    // Booga reads the app's assets through AndroidFiles. This call and the check above run before
    // super.onCreate, so whatever the base class does during its own onCreate finds both already
    // set up.
    Booga.init(new AndroidFiles(getAssets()));
    super.onCreate(savedInstanceState);
  }

  @Override
  public boolean isWorkloadCleanedUp() {
    return true;
  }

  @Deprecated
  @Override
  protected boolean isShowFinalErrorDialog() {
    return false;
  }

  @Override
  protected BenchmarkTestFamily getBenchmarkTestFamily() {
    return BenchmarkTestFamily.PCMA_WORK;
  }

  @Override
  protected Preset getPreset() {
    return Preset.DEFAULT;
  }

  @Override
  protected Version getVersion() {
    return new Version("0.1");
  }

  @Override
  protected Class<? extends Activity> getWorkloadActivityClass(Workload workload) {
    return WebTestWorkload.class;
  }

  @Override
  protected void finalizeResult() {
    // With no run state, nothing is scored; otherwise the run state is evaluated in LOOSE mode
    // against the webtest score file path.
    BenchmarkRunState runState = getBenchmarkRunState();
    if (runState != null) {
      ScoreEvaluator scoreEvaluator = new ScoreEvaluator(EvaluationMode.LOOSE);
      scoreEvaluator.evaluate(runState, ScoreEvaluator.class, "/productdb/pcma/1.2/webtest.fmscore");
    }
  }
}
