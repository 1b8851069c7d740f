/*
 * Starts the stand-alone storage launcher from its intent and follows the run it begins. The
 * launcher asks for the storage workload for a result, and the test builds that workload from the
 * captured intent. It waits for the workload to finish and passes its result back to the launcher.
 * The launcher then finishes with a result zip whose run state must hold a positive storage score
 * and no errors. Without the side-loaded work data, the launcher instead ends at once with a
 * single error message.
 */
package com.nornetec.hasapiko.storagetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.booga.services.BenchmarkResultStorageUtil;
import com.nornetec.gypsum.RunTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The stand-alone storage screen, started by its intent: it runs the storage workload and returns
 * the result file with the storage score.
 */
@RunWith(AppTestRunner.class)
public class StorageTestActivityLauncherTest {

	@Test
	public void runsTheStorageWorkloadAndScoresItsResult() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Prepared before the launcher is built, in both tests.
		RunTest.hostStorage(context);
		// Only onCreate runs here, so the rest of the lifecycle can follow after the data is
		// side-loaded.
		ActivityController<StorageTestActivityLauncher> controller = Robolectric.buildActivity(
				StorageTestActivityLauncher.class, new Intent(context, StorageTestActivityLauncher.class)).create();
		// the work data, side-loaded once the launcher has initialised the app
		RunTest.sideloadWorkData(context);
		// The remaining lifecycle steps let the launcher start the workload for a result.
		StorageTestActivityLauncher launcher = controller.start().postCreate(null).resume().visible().get();
		ShadowActivity.IntentForResult started = RunTest.nextStarted(launcher);
		// The launched intent must target the storage workload activity.
		assertEquals(StorageWorkload.class.getName(), started.intent.getComponent().getClassName());
		// Robolectric records launched intents but starts no activity, so the workload is built
		// from the captured intent.
		StorageWorkload workload = Robolectric.buildActivity(StorageWorkload.class, started.intent).setup().get();
		RunTest.idleUntil(workload::isFinishing);
		// Passes the workload's result code and intent back to the launcher, as the system would
		// on return.
		shadowOf(launcher).receiveResult(started.intent, shadowOf(workload).getResultCode(), shadowOf(workload).getResultIntent());
		RunTest.idleUntil(launcher::isFinishing);

		// The launcher's result intent carries the path of the zip holding the benchmark run
		// state.
		BenchmarkRunState result = BenchmarkResultStorageUtil.readBenchmarkRunState(
				new File(shadowOf(launcher).getResultIntent().getStringExtra("com.nornetec.android.BenchmarkResultZip")));
		// The error list is the message, so a failure shows the recorded errors.
		assertTrue(result.getRunErrors().toString(), result.getRunErrors().isEmpty());
		Score score = result.getScoresForPassIndex(-1).get(TestDb.getResultTypeByJavaConstantName("PCMA_STORAGE_V2_SCORE"));
		// String.valueOf also covers a null score, so the message reads "null" when no score was
		// produced.
		assertTrue(String.valueOf(score), score != null && score.getValue() > 0);
	}

	@Test
	public void withoutTheTestDataTheRunEndsWithItsError() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		RunTest.hostStorage(context);
		// setup() runs the whole lifecycle at once, with no side-loading step, so the launcher
		// finds no test data.
		StorageTestActivityLauncher launcher = Robolectric.buildActivity(StorageTestActivityLauncher.class,
				new Intent(context, StorageTestActivityLauncher.class)).setup().get();
		RunTest.idleUntil(launcher::isFinishing);

		BenchmarkRunState result = BenchmarkResultStorageUtil.readBenchmarkRunState(
				new File(shadowOf(launcher).getResultIntent().getStringExtra("com.nornetec.android.BenchmarkResultZip")));
		// findSingleError expects exactly one recorded error and returns it.
		assertEquals("Test data is not installed. You cannot run the test.", result.findSingleError().getMessage());
	}
}
