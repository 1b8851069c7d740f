/*
 * Starts the storage workload from the same intent the run activity builds and runs it until it
 * finishes. Both result directories are registered with plenty of free space first. The run helper
 * keeps only the typed result items and requires each value to be positive and below
 * Integer.MAX_VALUE. One test counts the items from the bundled tasks, and another supplies a
 * settings file with a single database task and expects only the SQLite results. A last test adds
 * two recipes with no id and expects both to be stored.
 */
package com.nornetec.hasapiko.storagetest;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.haka.webtest.WebTestWorkloadTest;
import com.nornetec.hasapiko.storagetest.database.utils.DatabaseHandler;
import com.nornetec.hasapiko.storagetest.database.utils.Recipe;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/** The storage workload started by its intent, as the run activity starts it. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class StorageWorkloadTest {
	/**
	 * The test application's context is used for both directories and the database.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Runs the workload to its end and returns the typed items of the result it sends back. */
	private List<WorkloadResultItem> run() throws Exception {
		for (File dir : new File[] {context.getFilesDir(), context.getExternalFilesDir(null)}) {
			// Registers 1,048,576 blocks in total, free and available for each directory, so
			// free-space checks see room for the test files.
			ShadowStatFs.registerStats(dir, 1 << 20, 1 << 20, 1 << 20);
		}
		ActivityController<StorageWorkload> controller = Robolectric.buildActivity(StorageWorkload.class,
				WebTestWorkloadTest.workloadIntent(WorkloadType.PCMA_STORAGE_V2, StorageWorkload.class)).setup();
		// Caps the run at 60 seconds of wall time.
		long end = System.currentTimeMillis() + 60000;
		while (!controller.get().isFinishing() && System.currentTimeMillis() < end) {
			// Runs all due main-looper work, then sleeps 10 ms so work on other threads can
			// progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Fails here if the workload did not finish with RESULT_OK within the deadline.
		WorkloadResult result = WebTestWorkloadTest.result(controller.get());
		assertEquals(result.getErrorMessage(), Status.OK, result.getStatus());
		List<WorkloadResultItem> typed = new ArrayList<WorkloadResultItem>();
		for (WorkloadResultItem item : result.getSecondaryResultItems()) {
			// Items with an UNKNOWN result type are debug values and are not counted.
			if (item.getResultType() != ResultType.UNKNOWN) {
				// The name and value are the message, so an out-of-range item is named in the
				// failure.
				assertTrue(item.getName() + " " + item.getDoubleValue(),
						item.getDoubleValue() > 0 && item.getDoubleValue() < Integer.MAX_VALUE);
				typed.add(item);
			}
		}
		return typed;
	}

	@Test
	public void runsTheBundledTasksAndReportsEveryStorageResult() throws Exception {
		// The bundled task list yields 12 typed results.
		assertEquals(12, run().size());
	}

	@Test
	public void runsTheTasksOfASettingsFileWithTheDatabaseTaskAlone() throws Exception {
		// The field is static and outlives a single test in the same JVM, so it is cleared before
		// this run.
		StorageWorkload.readFilePath = null;
		// The settings file is written to the external files directory under the name the workload
		// looks for.
		FileOutputStream out = new FileOutputStream(new File(context.getExternalFilesDir(null), "PCMA_StorageSettings.txt"));
		// One Random ReadDatabase task with 5 records and 2 loops.
		out.write(("<Tasks><Task n=\"0\"><TaskName>ReadDatabase</TaskName><TaskMode>Random</TaskMode>"
				+ "<NumberOfRecords>5</NumberOfRecords><NumberOfLoops>2</NumberOfLoops></Task></Tasks>").getBytes(UTF_8));
		// Closing flushes the file before the workload reads it.
		out.close();

		List<WorkloadResultItem> typed = run();

		// The single database task yields 4 typed results, all of them SQLite ones.
		assertEquals(4, typed.size());
		for (WorkloadResultItem item : typed) {
			assertTrue(item.getName(), item.getName().startsWith("PCMA_STORAGE_V2_SQLITE_"));
		}
	}

	/** Recipes without an id are each saved under a key of their own. */
	@Test
	public void recipesWithoutAnIdAreEachSaved() throws Exception {
		DatabaseHandler db = new DatabaseHandler(context);
		// Prepares the database before any recipe is added.
		db.createDataBase();
		db.addRecipe(new Recipe());
		db.addRecipe(new Recipe());
		// Two default recipes must give two rows, not one replaced by the other.
		assertEquals(2, db.getAllRecipes().size());
	}
}
