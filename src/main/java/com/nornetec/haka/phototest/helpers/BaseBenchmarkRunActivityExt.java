/*
 * Adapts the framework's benchmark run activity to a photo test that runs every workload in one
 * activity class. onCreate initializes Booga with asset-backed files, runs the superclass setup,
 * then copies the subclass's Identity into fields. getWorkloadActivityClass and finalizeResult
 * read those fields, so both rely on onCreate having run.
 */
package com.nornetec.haka.phototest.helpers;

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
import com.nornetec.haka.phototest.Common;

public abstract class BaseBenchmarkRunActivityExt
	extends BaseBenchmarkRunActivity
{
	private static final Logger Log = new Logger(BaseBenchmarkRunActivity.class);

	// Base stuff
	private String scorePath = null;
	private Class<? extends Activity> singleWorkloadClass = null;

	public static class Identity {
		public final String scorePath;
		public final Class<? extends Activity> singleWorkloadClass;

		public Identity(String scorePath_, Class<? extends Activity> singleWorkloadClass_) {
			scorePath = scorePath_;
			singleWorkloadClass = singleWorkloadClass_;
		}
	}

	/**
	 * Called from onCreate after super.onCreate has run.
	 */
	protected abstract Identity getIdentity();

	@Override
	protected BenchmarkTestFamily getBenchmarkTestFamily() {
		return BenchmarkTestFamily.PCMA_WORK;
	}

	@Override
	protected Preset getPreset() {
		return Preset.DEFAULT;
	}

	@Override
	protected Class<? extends Activity> getWorkloadActivityClass(Workload workload)
			throws RuntimeException
	{
		// The same class is returned whatever workload is passed.
		Common.QA_assert(singleWorkloadClass != null, Log);
		return singleWorkloadClass;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so Booga is set up by the time the superclass's onCreate
		// executes.
		Booga.init(new AndroidFiles(getAssets()));
		super.onCreate(savedInstanceState);

		Identity x = getIdentity();
		scorePath = x.scorePath;
		singleWorkloadClass = x.singleWorkloadClass;
	}

	@Override
	protected void finalizeResult() {
		BenchmarkRunState runstate = getBenchmarkRunState();
		Common.QA_assert(runstate != null, Log);
		// Scores the run in LOOSE mode against the subclass-supplied score path.
		new ScoreEvaluator(EvaluationMode.LOOSE).evaluate(runstate, ScoreEvaluator.class, scorePath);
	}

	@Override
	public boolean isWorkloadCleanedUp() {
		// Workloads need no separate cleanup step.
		return true;
	}
}
