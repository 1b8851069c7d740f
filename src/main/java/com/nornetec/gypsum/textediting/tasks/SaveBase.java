/*
 * Writes the editor's text to a named file in the app's external Save directory and times the
 * write. doInBackground takes the file name and a result suffix and removes any old file. It then
 * lets saveToFile write the file repeatedly and record an average. Finally it asks the media
 * scanner to index the file and times how long the callback takes. Subclasses choose what follows
 * in onPostExecute.
 */
package com.nornetec.gypsum.textediting.tasks;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.nornetec.gypsum.textediting.results.Results;
import com.nornetec.gypsum.textediting.utils.Config;
import com.nornetec.haka.textediting.utils.Log;
import com.nornetec.gypsum.textediting.utils.MeasurementList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class SaveBase extends TaskBase {

    private static final Class<SaveBase> CLAZZ = SaveBase.class;

    /**
     * Leaving this empty stops the TaskBase constructor from calling setLayout and resetting the
     * progress indicator, so the editor keeps its text.
     */
    @Override
    void initContentView() {
        // Remove this from super so that screen will not be reset
    }

    @Override
    protected String doInBackground(String... strings) {
        Log.d(CLAZZ, "Do");

        // Needs both the file name and the suffix; with fewer arguments, or with storage not
        // mounted, nothing is written and only a warning is logged.
        if (strings != null && strings.length >= 2) {
            if (isExternalStorageWritable()) {
                try {
                    String fileName = strings[0];
                    // For example, the suffix "_as" gives "save_as" and "save_notify_as".
                    String saveName = "save" + strings[1];
                    final String saveNotifyScoreName = "save_notify" + strings[1];

                    // Before saving, deleteFiles runs with a null name, which picks its untimed
                    // branch; the whole text is then read once and written on every pass.
                    File destinationDir = new File(mActivity.getExternalFilesDir(null), "Save");
                    Log.d(CLAZZ, "Have write permission to path: " + destinationDir.canWrite());

                    // File to save in the Save directory
                    final File destinationFile = new File(destinationDir, fileName);

                    // Delete file & folder
                    deleteFiles(null, destinationDir, destinationFile);

                    // Save file, timing is measured inside
                    saveToFile(saveName, destinationDir, destinationFile, mEditText.getText().toString());

                    // Time until the media scanner reports the file
                    final long startScan = System.nanoTime();
                    // The scan runs asynchronously, so its result is added from the callback,
                    // possibly after this method has returned.
                    MediaScannerConnection.scanFile(mActivity, new String[]{ destinationFile.getPath() }, null, new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            long stopScan = System.nanoTime();
                            Results.add(saveNotifyScoreName, startScan, stopScan, false);

                            Log.v(CLAZZ, "Scanned " + path);
                            Log.v(CLAZZ, "-> uri=" + uri);
                        }

                    });

                } catch (Exception e) {
                    // A failure anywhere above, including a write error, is logged as a workload
                    // failure and the method returns null.
                    Log.workloadFailed(CLAZZ, "Save exception", e);
                }
            } else
                Log.w(CLAZZ, "External storage not writable");
        } else
            Log.w(CLAZZ, "Too few parameters");

        return null;
    }

    @Override
    protected void onPreExecute() {
        // Don't do anything, keep the the screen openings as is
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; a read-only mount returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Writes the text SAVE_LOOPS times, timing each pass from opening the stream to closing it,
     * and reports the average with the longest and shortest passes left out.
     */
    private static void saveToFile(String saveName, File destinationDir, File destinationFile, String text) throws FileNotFoundException, IOException {

        // Make sure the directory exists.
        Log.d(CLAZZ, "Directory: " + destinationDir.getPath());
        // mkdirs returns false when the directory already exists, so exists() is what tells that
        // case apart from a real failure.
        boolean created = destinationDir.mkdirs();
        if( created ) {
            Log.v(CLAZZ, "Created");
        } else {
            if( destinationDir.exists() ) {
                Log.v(CLAZZ, "Exists");
            } else {
                Log.w(CLAZZ, "Not created");
            }
        }

        MeasurementList stringMaxTime = new MeasurementList(saveName);

        try {
            Thread.sleep(Config.SLEEP_BEFORE_STREAM);
            for (int i = 0; i < Config.SAVE_LOOPS; i++) {

                // Deleting first means each pass times the creation of a new file rather than an
                // overwrite.
                if (destinationFile.exists())
                    destinationFile.delete();
                Thread.sleep(Config.SLEEP_IN_LOOP);
                // Time batch time

                long x = System.nanoTime();
                OutputStream writer = new FileOutputStream(destinationFile);
                try {
                    writer.write(text.getBytes());
                } finally {
                    // Closing in finally releases the stream even if write fails; the exception
                    // then leaves the method without adding a result.
                    writer.close();
                }
                stringMaxTime.add(System.nanoTime() - x);
            }
        } catch (InterruptedException e) {
            // An interruption ends the loop early; the passes completed so far are still logged
            // and averaged below.
            Log.workloadFailed(CLAZZ, "Sleep interupted", e);
        }

        // Log all times and add an average result for the test
        stringMaxTime.log();
        Results.add(saveName, 0L, stringMaxTime.getAverageIgnoreMaxMin(), true);
    }

    /**
     * Deletes the file before its directory because File.delete removes a directory only when it
     * is empty. With a non-null deleteName, both deletes are timed under that name.
     */
    private static void deleteFiles(String deleteName, File destinationDir, File destinationFile) {

        // Delete a single file
        if (deleteName != null) {
            long x = System.nanoTime();
            Log.d(CLAZZ, "File: " + destinationFile.toString());
            if (destinationFile.delete())
                Log.v(CLAZZ, "File deleted");
            else
                Log.v(CLAZZ, "File not deleted");

            if (destinationDir.delete())
                Log.v(CLAZZ, "Directory deleted");
            else
                Log.v(CLAZZ, "Directory not deleted");

            long y = System.nanoTime();
            Results.add(deleteName, x, y, false);
        } else {
            Log.d(CLAZZ, "Clean");

            // Clean without measurement
            destinationFile.delete();
            destinationDir.delete();
        }
    }

    /**
     * Redeclared abstract so that every save subclass must choose its own follow-up step.
     */
    @Override
    protected abstract void onPostExecute(String myContent);

}
