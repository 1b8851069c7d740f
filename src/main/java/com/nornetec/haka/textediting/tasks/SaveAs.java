/*
 * Saves the document through SaveBase under the fixed name TextEditing.txt with the _as suffix,
 * then waits through a delay task before moving the activity to its next task. The constructor
 * shows the save progress message.
 */
package com.nornetec.haka.textediting.tasks;

import com.nornetec.haka.textediting.R;
import com.nornetec.haka.textediting.TextEditingWorkload;
import com.nornetec.haka.textediting.utils.Log;

/**
 * Task to save document
 */
public class SaveAs extends SaveBase {
    public static final String SAVE_SUFFIX = "_as";
    private static final Class<SaveAs> CLAZZ = SaveAs.class;

    public SaveAs(TextEditingWorkload activity) {
        super(activity);
        mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.save_destination_message));
    }

    @Override
    protected String doInBackground(String... params) {
        // Whatever params arrive are ignored; the fixed file name and this class's suffix are
        // passed on instead.
        return super.doInBackground(new String[]{"TextEditing.txt", SAVE_SUFFIX});
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d(CLAZZ, "End");
        setAndExecuteDelayTask(new DelayTask() {
            @Override
            void continueTask() {
                SaveAs.this.mActivity.nextTask();
            }
        });
    }
}
