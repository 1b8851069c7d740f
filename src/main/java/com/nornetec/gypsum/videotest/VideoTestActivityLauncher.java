/*
 * Starts the video test as a benchmark run. It makes sure the application is fully initialised,
 * sends every workload to VideoPlaybackWorkload, and after the run scores the collected results
 * with a ScoreEvaluator and a score file path.
 */
package com.nornetec.gypsum.videotest;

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

public class VideoTestActivityLauncher extends BaseBenchmarkRunActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Started on its own, the app is initialised first, as PcmaWorkActivity does.
        if (!GypsumApplication.getInstance().isFullInitialized()) {
            GypsumApplication.getInstance().fullInitialize();
        }
        // Set up with the app's asset manager before super.onCreate runs.
        Booga.init(new AndroidFiles(getAssets()));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void finalizeResult() {
        BenchmarkRunState source = getBenchmarkRunState();
        // Scoring only runs when a run state exists, and uses LOOSE evaluation.
        if(source != null) {
            ScoreEvaluator se = new ScoreEvaluator(EvaluationMode.LOOSE);
            se.evaluate(source, ScoreEvaluator.class, "/productdb/pcma/1.2/videotest.fmscore");
        }
    }

    @Override
    protected Class<? extends Activity> getWorkloadActivityClass(Workload workload) {
        // The workload argument is ignored; every workload uses the same activity.
        return VideoPlaybackWorkload.class;
    }

    @Override
    protected Version getVersion() {
        return new Version("0.1");
    }

    @Override
    public boolean isWorkloadCleanedUp() {
        return true;
    }

    @Override
    @Deprecated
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

}
