/*
 * Saves the editor text as TextEditing.txt and then zips it with four images. SaveBase writes and
 * times the file under the result names save_as and save_notify_as. After the default delay,
 * continueTask builds the list of input files and starts Compress as the next task.
 */
package com.nornetec.gypsum.textediting.tasks;

import com.nornetec.gypsum.textediting.R;
import com.nornetec.haka.textediting.utils.Log;

import java.io.File;

/**
 * Save the document as TextEditing and compress it with its images
 */
public class SaveAs extends SaveBase {

    private static final Class<SaveAs> CLAZZ = SaveAs.class;

    private static final String FILE_NAME = "TextEditing";
    public static final String SAVE_SUFFIX = "_as";

    public SaveAs() {
        super();
        mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.save_destination_message));
    }

    @Override
    protected String doInBackground(String... strings) {
        // The suffix turns into the result names "save_as" and "save_notify_as" inside SaveBase.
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
                File saveAsDir = new File(mActivity.getExternalFilesDir(null), "Save");
                File outputFile = new File(saveAsDir, FILE_NAME + ".zip");

                // One text file plus the first four image locations, so mActivity.mImageLocations
                // must hold at least four entries.
                File inputFiles[] = new File[5];
                inputFiles[0] = new File(saveAsDir, FILE_NAME + ".txt");
                File file[] = mActivity.mImageLocations;
                inputFiles[1] = file[0];
                inputFiles[2] = file[1];
                inputFiles[3] = file[2];
                inputFiles[4] = file[3];

                // Start compressing to zip
                mActivity.nextTask(new Compress(inputFiles, outputFile, SAVE_SUFFIX));
            }

        });
    }


}
