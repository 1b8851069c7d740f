/*
 * Calls the workload's native file methods directly on an activity that is never created, since
 * only the native methods and their progress callback are needed. Probe collects the progress
 * values the native side reports. One test writes, initialises and reads a file in both sequential
 * and random order, checking the file's length and that the random read reports progress up to
 * 100. The other expects negative return values for reads that cannot be completed.
 */
package com.nornetec.hasapiko.storagetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import com.nornetec.AppTestRunner;

/** libstorage's timed file I/O, called as the reader and writer tasks call it. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class StorageNativeTest {

	/** Keeps the progress the native side reports for one run. */
	public static class Probe extends StorageWorkload {
		/**
		 * Filled from the native calls through showProgress, in the order they report.
		 */
		final List<Integer> progress = new ArrayList<Integer>();

		@Override
		public void showProgress(int value) {
			progress.add(value);
		}
	}

	@Test
	public void writesAndReadsAFileAndReportsSpeedAndProgress() {
		// get() without setup() skips onCreate, so the workload does not start its own tasks.
		Probe workload = Robolectric.buildActivity(Probe.class).get();
		String path = new File(workload.getFilesDir(), "native.dat").getPath();
		int[] order = Utils.convertIntegers(Utils.generateRandomBlockNumbers(1024, 4));

		assertTrue(workload.sequentialWriteFile(path, 64, 1024) > 0);
		assertTrue(workload.randomWriteFile(path, 4, 1024, order) > 0);
		assertEquals(0, workload.initFile(path, 1024));
		// initFile's size is in KB: 1024 gives 1024 * 1024 = 1,048,576 bytes.
		assertEquals(1024 * 1024, new File(path).length());
		assertTrue(workload.sequentialReadFile(path, 64, 1024) > 0);
		// Clearing here leaves only the random read's progress to check.
		workload.progress.clear();
		assertTrue(workload.randomReadFile(path, 4, 1024, order) > 0);
		// The last value reported during the random read must be 100.
		assertEquals(100, (int) workload.progress.get(workload.progress.size() - 1));
	}

	@Test
	public void failsWithANegativeValue() {
		Probe workload = Robolectric.buildActivity(Probe.class).get();
		String path = new File(workload.getFilesDir(), "short.dat").getPath();
		// Initialising with 16 gives a file of 16 KB.
		assertEquals(0, workload.initFile(path, 16));

		// Reading block 4 of a 16 KB file with size 4 must fail with a negative result instead of
		// throwing.
		assertTrue(workload.randomReadFile(path, 4, 16, new int[] {4}) < 0);
		// A file that does not exist also gives a negative result.
		assertTrue(workload.sequentialReadFile(path + ".missing", 4, 16) < 0);
	}
}
