/*
 * Adapts the shared benchmark-run activity to runs of a single workload, which each subclass names
 * through getIdentity. onCreate first makes sure the application is fully initialised and the file
 * layer is set up. It then lets the base activity start, and only after that copies the identity's
 * score path and workload activity class into fields. Every workload request is answered with that
 * one activity class, and finalizeResult scores the collected run state in loose mode against the
 * stored score path. Test family, preset and cleanup status are fixed constants.
 */
package com.nornetec.gypsum.phototest.helpers;

import android.app.Activity;
import android.os.Bundle;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.scores.EvaluationMode;
import com.nornetec.arielle.model.scores.ScoreEvaluator;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.files.impl.AndroidFiles;
import com.nornetec.booga.workload.BaseBenchmarkRunActivity;
import com.nornetec.gypsum.GypsumApplication;
import com.nornetec.gypsum.phototest.Common;

public abstract class BaseBenchmarkRunActivityExt extends BaseBenchmarkRunActivity {
    private static final Logger Log = new Logger(BaseBenchmarkRunActivity.class);

    private String scorePath = null;
    private Class<? extends Activity> singleWorkloadClass = null;

    /**
     * Immutable pair that each subclass returns from getIdentity: the score path handed to the
     * evaluator and the activity class that runs the workload.
     */
    public static class Identity {
        public final String scorePath;
        public final Class<? extends Activity> singleWorkloadClass;

        public Identity(String scorePath, Class<? extends Activity> singleWorkloadClass) {
            this.scorePath = scorePath;
            this.singleWorkloadClass = singleWorkloadClass;
        }
    }

    protected abstract Identity getIdentity();

    /**
     * The class stays null until onCreate has read the identity, so this must not be used earlier;
     * the QA assertion reports that case.
     */
    @Override
    protected Class<? extends Activity> getWorkloadActivityClass(Workload workload) throws RuntimeException {
        Common.QA_assert(singleWorkloadClass != null, Log);
        return singleWorkloadClass;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Started on its own, the app is initialised first, as PcmaWorkActivity does.
        if (!GypsumApplication.getInstance().isFullInitialized()) {
            GypsumApplication.getInstance().fullInitialize();
        }
        // Files are rooted at the app assets and the app-specific external files directory, and
        // this is done before super.onCreate so the file layer is in place when the base activity
        // starts.
        Booga.init(new AndroidFiles(getAssets(), getBaseContext().getExternalFilesDir(null).getAbsolutePath()));
        super.onCreate(savedInstanceState);

        // Read only after the base onCreate has returned; until this point scorePath and
        // singleWorkloadClass are null.
        Identity id = getIdentity();
        this.scorePath = id.scorePath;
        this.singleWorkloadClass = id.singleWorkloadClass;
    }

    @Override
    protected void finalizeResult() {
        // The run state must exist by the time results are finalised; a null state fails the QA
        // assertion before any evaluation.
        BenchmarkRunState benchmarkRunState = getBenchmarkRunState();
        Common.QA_assert(benchmarkRunState != null, Log);
        new ScoreEvaluator(EvaluationMode.LOOSE).evaluate(benchmarkRunState, ScoreEvaluator.class, scorePath);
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
    public boolean isWorkloadCleanedUp() {
        return true;
    }
}
