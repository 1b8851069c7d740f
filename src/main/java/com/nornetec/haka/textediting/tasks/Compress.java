/*
 * Zips the given files into one archive five times over, deleting and rewriting the archive on
 * each pass and timing, per file, how long reading it and writing its entry takes in milliseconds.
 * The times are kept in one MeasurementList per file name across all passes. After the last pass
 * each list's getAverageIgnoreMaxMin value is reported under a key built from the suffix and the
 * file name. onPostExecute then advances the workload, but only for the two known suffixes.
 */
package com.nornetec.haka.textediting.tasks;

import com.nornetec.haka.textediting.TextEditingWorkload;
import com.nornetec.haka.textediting.results.Results;
import com.nornetec.haka.textediting.utils.Config;
import com.nornetec.haka.textediting.utils.Log;
import com.nornetec.haka.textediting.utils.MeasurementList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress extends TaskBase {
    public final static String SUFFIX_AS = "_as";
    public final static String SUFFIX_AUTO_ONE = "_auto_one";
    private final static Class<Compress> CLAZZ = Compress.class;

    private File[] mFiles;
    private File mZipFile;
    /**
     * Chooses the result key prefix and, in onPostExecute, whether the workload advances; it is
     * compared without regard to case.
     */
    String mSuffix;

    public Compress(TextEditingWorkload activity, File[] files, File zipSource, String suffix) {
        super(activity);

        mFiles = files;
        mZipFile = zipSource;
        // The archive is registered for cleanup once here, while the source files are registered
        // only during the last pass.
        mActivity.addFileToCleanup(mZipFile);
        mSuffix = suffix;
        Log.d(CLAZZ, "Create decompresser for: " + mZipFile);
    }

    public String getSuffix() {
        return mSuffix;
    }

    @Override
    void initContentView() {
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Keyed by bare file name, so every pass adds one time to the same list; with five
            // passes each list ends with five entries.
            HashMap<String, MeasurementList> decompressTimes = new HashMap<String, MeasurementList>();

            int bufferSize = 4096;
            final int RUNS = 5;

            Log.d(CLAZZ, "Read stream ...");
            for (long runIndex = 0; runIndex < RUNS; runIndex++) {

                // Delete zip file if it exists
                if (mZipFile.exists()) {
                    mZipFile.delete();
                }
                Thread.sleep(Config.SLEEP_IN_LOOP);

                // Open output streams
                FileOutputStream fos = new FileOutputStream(mZipFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                ZipOutputStream zos = new ZipOutputStream(bos);

                byte[] data = new byte[bufferSize];


                for (int j = 0; j < mFiles.length; j++) {
                    // Registering only on the last pass adds each file to the cleanup list once
                    // instead of five times.
                    final boolean lastRun = (runIndex == RUNS - 1);
                    if (lastRun) {
                        Log.d(CLAZZ, "Adding: " + mFiles[j]);
                        mActivity.addFileToCleanup(mFiles[j]);
                    }
                    // The timed span covers opening the file, copying it into its entry and
                    // closing the entry and file, but not closing the archive.
                    long iterationStart = System.currentTimeMillis();

                    FileInputStream fis = new FileInputStream(mFiles[j]);
                    BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);

                    String fileName = mFiles[j].getName();

                    // Entries carry only the file name, so two files with the same name make
                    // putNextEntry throw a ZipException, which ends the task through the catch
                    // below.
                    ZipEntry entry = new ZipEntry(fileName);

                    zos.putNextEntry(entry);

                    int count;
                    // read returns -1 at end of file, and only the first count bytes of the buffer
                    // are valid, so only those are written.
                    while ((count = bis.read(data)) != -1) {
                        zos.write(data, 0, count);
                    }
                    zos.closeEntry();

                    bis.close();
                    fis.close();

                    long iterationEnd = System.currentTimeMillis();
                    long iterationSpeed = iterationEnd - iterationStart;
                    if (!decompressTimes.containsKey(fileName)) {
                        decompressTimes.put(fileName, new MeasurementList("decompress_" + fileName));
                    }
                    decompressTimes.get(fileName).add(iterationSpeed);
                }
                zos.close();
                bos.close();
                fos.close();
            }

            for (String key : decompressTimes.keySet()) {
                MeasurementList list = decompressTimes.get(key);

                // Everything from the first dot on is dropped, e.g. notes.txt with suffix _as
                // gives compress_as_notes; a name without a dot makes substring throw, and the
                // catch turns that into a failed workload.
                String name = key.substring(0, key.indexOf("."));

                Results.add("compress" + mSuffix + "_" + name,
                        0,
                        list.getAverageIgnoreMaxMin(),
                        true);
            }

            return null;
        } catch (Exception e) {
            Log.e(CLAZZ, "Exception in compression", e);
            // A failure in any pass abandons the remaining passes, and no results are reported
            // because reporting comes after the loop.
            workloadFailed("Exception in compression");
        }

        return null;
    }

    @Override
    protected void onPostExecute(final String result) {
        Log.d(CLAZZ, "Compress destination param is: " + mSuffix);
        setAndExecuteDelayTask(new DelayTask() {
            @Override
            void continueTask() {
                // Both known suffixes advance to the next task; any other value only logs a
                // warning and leaves the workload where it is.
                if (mSuffix.equalsIgnoreCase(SUFFIX_AS)) {
                    mActivity.nextTask();
                } else if (mSuffix.equalsIgnoreCase(SUFFIX_AUTO_ONE)) {
                    mActivity.nextTask();
                } else {
                    String type = mSuffix;
                    Log.w(Decompress.class, "Unspecified destination for: " + type);
                }
            }
        });
    }

    @Override
    public void cleanup() {
        super.cleanup();
        mFiles = null;
        mZipFile = null;
    }
}
