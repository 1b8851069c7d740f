/*
 * Implements a timed save of the editor text. onPreExecute copies the text on the UI thread.
 * doInBackground then runs on the worker thread: it clears the target file and its "Save"
 * directory, writes the text many times while timing each write, and asks the media scanner to
 * index the file, timing that callback separately. Subclasses pass the file name and a result-name
 * suffix as the two execute parameters and supply onPostExecute. An exception on the way,
 * including empty text, becomes a workload failure.
 */
package com.nornetec.haka.textediting.tasks;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.nornetec.haka.textediting.TextEditingWorkload;
import com.nornetec.haka.textediting.utils.Config;
import com.nornetec.haka.textediting.results.Results;
import com.nornetec.haka.textediting.utils.Log;
import com.nornetec.haka.textediting.utils.MeasurementList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class SaveBase extends TaskBase {
	
	private static final Class<SaveBase> CLAZZ = SaveBase.class;
	/**
	 * Holds the editor text captured in onPreExecute, so the background thread never reads the
	 * view.
	 */
	String toSave;

	public SaveBase(TextEditingWorkload activity) {
		super(activity);
	}

	/**
	 * Left empty so that building a save task keeps the current layout instead of the base class
	 * resetting it.
	 */
	@Override
	void initContentView() {

	}
	
	@Override
	protected void onPreExecute() {
		toSave = mEditText.getText().toString();
	}

	@Override
	protected String doInBackground(String... params) {
		Log.d(CLAZZ, "Do");
		// params[0] is the file name inside the Save directory. params[1] is appended to both
		// result names, so suffix X gives "saveX" and "save_notifyX".
		if (params == null || params.length < 2) {
			Log.w(CLAZZ, "Too few parameters");
			return null;
		}
		
		if (isExternalStorageWritable()) {
			try {
				String targetName = params[0];
				final String resultName = "save" + params[1];
				final String scanResultName = "save_notify" + params[1];
				File targetDirectory = new File(mActivity.getBaseContext().getExternalFilesDir(null), "Save");
				Log.d(CLAZZ, "Have write permission to path: " + targetDirectory.canWrite());
				File targetFile = new File(targetDirectory, targetName);
				
				// The directory delete only succeeds when it is empty, which is why saveToFile
				// recreates it when needed.
				deleteFiles(null, targetDirectory, targetFile);		// shall not be benchmarked
				if (toSave!= null && !toSave.isEmpty()) {
					saveToFile(resultName, targetDirectory, targetFile, toSave);
				} else {
					throw new RuntimeException("Text to save is empty or null");
				}
				// scanFile returns at once and the listener runs later, so the save_notify result
				// can be recorded after this method has returned.
				final long notifyStart = System.currentTimeMillis();
				MediaScannerConnection.scanFile(mActivity, new String[]{targetFile.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						long end = System.currentTimeMillis();
						Results.add(scanResultName, notifyStart, end, false);
						Log.v(CLAZZ, "Scanned " + path);
						Log.v(CLAZZ, "-> uri=" + uri);
					}
				});
			} catch (Exception e) {
				Log.e(CLAZZ, "Save exception", e);
				workloadFailed("Save exception");
			}
		}
		else {
			Log.w(CLAZZ, "External storage not writable");
		}
		
		return null;
	}

	
	@Override
	protected abstract void onPostExecute(String result);

	private void saveToFile(String resultName, File targetDirectory, File targetFile, String dataString) throws IOException {
		Log.d(CLAZZ, "Directory: " + targetDirectory.getPath());
		// mkdirs returns false both on failure and when the directory already exists, and exists()
		// tells the two apart. A missing directory only logs a warning, and opening the stream
		// below then throws.
		if (!targetDirectory.mkdirs()) {
			if (targetDirectory.exists()) { 
				Log.v(CLAZZ, "Exists");
			}
			else {
				Log.w(CLAZZ, "Not created");
			}
		}
		else {
			Log.v(CLAZZ, "Created");
		}
		OutputStream stream;
		MeasurementList mList = new MeasurementList(resultName);
		try {
			Thread.sleep(Config.SLEEP_BEFORE_STREAM);
			// Each pass deletes the file first, so every timed write creates it anew. Only the
			// open, write and close fall inside the timed span.
			for (long i=0; i<Config.SAVE_LOOPS; i++) {
				if (targetFile.exists()) {
					targetFile.delete();
				}
				Thread.sleep(Config.SLEEP_IN_LOOP);
				long currentTimeMillis = System.currentTimeMillis();
				stream = new FileOutputStream(targetFile);
				try {
					stream.write(dataString.getBytes());
				} finally {
					stream.close();
				}
				mList.add((System.currentTimeMillis() - currentTimeMillis));
			}
		} catch (InterruptedException e) {
			Log.e(CLAZZ, "Sleep interupted", e);
			workloadFailed("Sleep interupted");
		}
		mList.log();
		// Reports the mean of the per-pass times with the largest and smallest left out.
		Results.add(resultName, 0, mList.getAverageIgnoreMaxMin(), true);
	}

	/**
	 * If resultName is null, the passed files will be deleted without result logging
	 */
	private void deleteFiles(String resultName, File targetDirectory, File targetFile) {
		if (resultName != null) {
			long start = System.currentTimeMillis();
			Log.d(CLAZZ, "File: " + targetFile.toString());
			if (targetFile.delete()) {
				Log.v(CLAZZ, "File deleted");
			} else {
				Log.v(CLAZZ, "File not deleted");
			}
			if (targetDirectory.delete()) {
				Log.v(CLAZZ, "Directory deleted");
			}
			else {
				Log.v(CLAZZ, "Directory not deleted");
			}
			long time = System.currentTimeMillis();
			Results.add(resultName, start, time, false);
		}
		else {
			Log.d(CLAZZ, "Clean");
			targetFile.delete();
			targetDirectory.delete();
		}
	}
	
	/* Checks if external storage is available for reading and writing */
	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/* Checks if external storage is available to at least read */
	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
		    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    return true;
		}
		return false;
	}
	
}
