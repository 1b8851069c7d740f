/*
 * Unpacks a zip asset into an output directory several times, timing each pass, and records a
 * summary time under a key chosen by the suffix. Before each pass it deletes the files that the
 * previous pass wrote for its suffix. While extracting, it stores each entry's file in the
 * activity's source, destination or image slots, so later tasks such as Paste can find them. The
 * constructor shows a progress message and creates the output directory, and onPostExecute hands
 * control to the activity's next task.
 */
package com.nornetec.haka.textediting.tasks;

import com.nornetec.haka.textediting.R;
import com.nornetec.haka.textediting.utils.Config;
import com.nornetec.haka.textediting.TextEditingWorkload;
import com.nornetec.haka.textediting.results.Results;
import com.nornetec.haka.textediting.utils.Log;
import com.nornetec.haka.textediting.utils.MeasurementList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress extends TaskBase {
    private static final Class<Decompress> CLAZZ = Decompress.class;

    /**
     * These two values pick both the progress message and the measurement key; any other suffix
     * gets no message and leaves the key null.
     */
    public static final String SUFFIX_FIRST = "_first";
    public static final String SUFFIX_SECOND = "_second";

    private String mZipFileName;
    private File mOutLocation;
    private String mSuffix;

    /**
     * suffix must not be null, since equals is called on it. The output directory is created here,
     * before any extraction runs.
     */
    public Decompress(TextEditingWorkload activity, String zipFile, File outputLocation, String suffix) {
        super(activity);
        if (suffix.equals(SUFFIX_FIRST)) {
            mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.loading_source_message));
        } else if (suffix.equals(SUFFIX_SECOND)) {
            mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.loading_destination_message));
        }
        mZipFileName = zipFile;
        mOutLocation = outputLocation;
        dirChecker(outputLocation);
        mSuffix = suffix;
    }

    public String getSuffix() {
        return mSuffix;
    }

    @Override
    void initContentView() {
        // No need
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            Log.d(CLAZZ, "Unzipping set: " + mZipFileName);
            Thread.sleep(Config.SLEEP_BEFORE_STREAM);

            InputStream is = null;
            ZipInputStream zis = null;
            MeasurementList measures = null;
            // The flags split the deletions: the first set owns the source document and images[1]
            // and images[3], and the second set owns the destination document and images[0] and
            // images[2].
            final boolean first = SUFFIX_FIRST.equals(mSuffix);
            final boolean second = SUFFIX_SECOND.equals(mSuffix);
            String key = null;
            if (first) {
                key = "decompress_first";
            } else if (second) {
                key = "decompress_second";
            }
            measures = new MeasurementList(key);
            Log.d(CLAZZ, "Read stream ...");
            // This is the activity's own array, so slots filled during extraction are seen by the
            // activity and by the next pass's deletions.
            File[] images = mActivity.mImageLocations;
            String zipFile = mZipFileName;
            for(int i = 0; i < Config.DECOMPRESS_LOOPS; i++) {
                // On the first pass the slots may be null or point at files that don't exist yet;
                // the null and exists checks skip those.
                if (first) {
                    if (mActivity.mSourceDocumentLocation != null && mActivity.mSourceDocumentLocation.exists()) {
                        mActivity.mSourceDocumentLocation.delete();
                    }
                }
                if (second) {
                    if (mActivity.mDestinationDocumentLocation != null && mActivity.mDestinationDocumentLocation.exists()) {
                        mActivity.mDestinationDocumentLocation.delete();
                    }
                    if (images[0] != null && images[0].exists()) {
                        images[0].delete();
                    }
                }
                if (first) {
                    if (images[1] != null && images[1].exists()) {
                        images[1].delete();
                    }
                }
                if (second) {
                    if (images[2] != null && images[2].exists()) {
                        images[2].delete();
                    }
                }
                if (first) {
                    if (images[3] != null && images[3].exists()) {
                        images[3].delete();
                    }
                }
                // The pause comes before the timer starts, so it is not part of the measured time.
                Thread.sleep(Config.SLEEP_IN_LOOP);
                // Workload
                long tickDecompress = System.currentTimeMillis();
                byte[] buffer = new byte[Config.BUFFER];
                is = mActivity.getAssetFile(zipFile);
                // The asset is reopened on every pass, so each timing includes opening the stream.
                zis = new ZipInputStream(is);

                ZipEntry ze = null;
                // Entries are handled in archive order. A directory entry only creates its
                // directory, while a file entry is routed by name and then streamed out.
                while ((ze = zis.getNextEntry()) != null) {
                    String fileName = ze.getName();
                    File newFile = new File(mOutLocation, fileName);
                    if (i == 4) {
                        Log.d(CLAZZ, "Decompressing " + fileName + " (file: " + newFile + ")");
                    }
                    if (ze.isDirectory()) {
                        dirChecker(newFile);
                    } else {
                        // Matching is by substring and the first match wins, so a name containing
                        // both "source" and "destination" counts as the source. image_1 to image_4
                        // map to indexes 0 to 3, and a name that matches none is still written but
                        // not recorded.
                        if (fileName.contains("source")) {
                            mActivity.mSourceDocumentLocation = newFile;
                        } else if (fileName.contains("destination")) {
                            mActivity.mDestinationDocumentLocation = newFile;
                        } else if (fileName.contains("image_1")) {
                            images[0] = newFile;
                        } else if (fileName.contains("image_2")) {
                            images[1] = newFile;
                        } else if (fileName.contains("image_3")) {
                            images[2] = newFile;
                        } else if (fileName.contains("image_4")) {
                            images[3] = newFile;
                        }
                        FileOutputStream fout = new FileOutputStream(newFile);
                        int n = -1;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // this loop copies exactly one entry before closeEntry moves past it.
                        while ((n = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, n);
                        }

                        fout.close();
                        // Only the files of the last iteration are kept for cleanup
                        if (i == 4) {
                            mActivity.addFileToCleanup(newFile);
                        }
                    }
                    zis.closeEntry();
                }
                is.close();
                zis.close();
                // The interval runs from opening the asset to closing both streams for this pass.
                measures.add(System.currentTimeMillis() - tickDecompress);
            }

            // Only the summary of the per-pass times is reported, with 0 in the start slot and the
            // summary in the end slot, whereas the crypt tasks pass wall-clock start and stop
            // times.
            Results.add(key, 0L, measures.getAverageIgnoreMaxMin(), true);
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, stops the remaining passes and fails
            // the workload; no result is recorded in that case.
            Log.e(CLAZZ, "Exception in decompression", e);
            workloadFailed("Exception in decompression");
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        String logDestination = mSuffix;
        Log.d(Compress.class, "Decompress destination param is: " + logDestination);
        // This is not gated on the outcome; doInBackground always returns null, so the next task
        // starts even after a failure.
        mActivity.nextTask();
    }

    /**
     * Creates dir and any missing parent directories unless dir is already a directory.
     */
    private static void dirChecker(File dir) {
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // mSuffix is left set, so getSuffix still answers after cleanup.
        mOutLocation = null;
        mZipFileName = null;
    }
}
