/*
 * Base for workload activities: onCreate loads optional properties from a "/devmode.prop"
 * classpath resource, and onStart applies fade transitions. A workload passes its result to
 * workloadFinished(WorkloadResult), which stores it before signalling the framework.
 * buildWorkloadResult then hands that result out once, or returns placeholder results for the
 * constructor's prefix when the speed-run setting is on.
 */
package com.nornetec.haka.phototest.helpers;

import android.os.Bundle;

import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.haka.phototest.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public abstract class BaseWorkloadActivityExt
	extends BaseWorkloadActivity
{
	// DEV_MODE support
	protected Properties dev_props = null;

	// Base stuff
	private WorkloadResult resRemember = null;
	private final String RESULTS_PREFIX;

	public BaseWorkloadActivityExt(String resultPrefix) {
		RESULTS_PREFIX = resultPrefix;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null dev_props means the resource was absent or failed to load.
		InputStream is = getClass().getResourceAsStream("/devmode.prop");
		if (is != null) {
			dev_props = new Properties();
			try {
				dev_props.load(is);
			}
			catch (IOException e) {
				dev_props = null;
			}
			finally {
				try {
					is.close();
				}
				catch (IOException e2) {}
			}
		}
	}

	@Override public void onStart() {
		super.onStart();
		setTransitions();
	}

	protected void setTransitions() {
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	public void workloadFinished(WorkloadResult res) {
		resRemember = res;
		// Collects garbage, runs finalizers, then collects again before the framework is told the
		// workload is done.
		System.gc();
		System.runFinalization();
		System.gc();
		workloadFinished();
	}

	@Override public WorkloadResult buildWorkloadResult() {
		if (getBooleanSettingOrDefault(SettingType.SPEED_RUN, false))
			return Results.getBogusResults(RESULTS_PREFIX); // Means "don't wait for real results".
		else {
			// Without a new workloadFinished in between, a second call returns null.
			WorkloadResult ret = resRemember;
			resRemember = null; // Call "workloadFinished" before workload "build..." pass-forward.
			return ret;
		}
	}
}
