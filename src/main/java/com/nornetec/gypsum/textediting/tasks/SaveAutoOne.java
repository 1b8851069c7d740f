/*
 * Saves the editor text as TextEditingAutoOne.txt and then zips it with five images. SaveBase
 * writes and times the file under the result names save_auto_one and save_notify_auto_one. After
 * the default delay, continueTask collects the files and starts Compress as the next task.
 */
package com.nornetec.gypsum.textediting.tasks;

import com.nornetec.gypsum.textediting.R;
import com.nornetec.haka.textediting.utils.Log;

import java.io.File;

/**
 * Save the document as TextEditingAutoOne and compress it with its images
 */
public class SaveAutoOne extends SaveBase {

    private static final Class<SaveAutoOne> CLAZZ = SaveAutoOne.class;

    private static final String FILE_NAME = "TextEditingAutoOne";
    public static final String SAVE_SUFFIX = "_auto_one";

    public SaveAutoOne() {
        super();
        mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.save_destination_message));
    }

    @Override
    protected String doInBackground(String... strings) {
        // The suffix turns into the result names "save_auto_one" and "save_notify_auto_one" inside
        // SaveBase.
        return super.doInBackground(FILE_NAME + ".txt", SAVE_SUFFIX);
    }

    @Override
    protected void onPostExecute(final String myContent) {
        Log.d(CLAZZ, "End");

        // Start a foreground task after a small delay
        setAndExecuteDelayTask(new DelayTask(){

            @Override
            void continueTask() {
                // Output goes to the Save directory
                File saveAutoOneDir = new File(mActivity.getExternalFilesDir(null), "Save");
                File outputFile = new File(saveAutoOneDir, FILE_NAME + ".zip");

                // One text file plus the first five image locations, so mActivity.mImageLocations
                // must hold at least five entries.
                File inputFiles[] = new File[6];
                inputFiles[0] = new File(saveAutoOneDir, FILE_NAME + ".txt");
                File file[] = mActivity.mImageLocations;
                inputFiles[1] = file[0];
                inputFiles[2] = file[1];
                inputFiles[3] = file[2];
                inputFiles[4] = file[3];
                inputFiles[5] = file[4];

                // Start compressing zip
                mActivity.nextTask(new Compress(inputFiles, outputFile, SAVE_SUFFIX));
            }


        });
    }


}
