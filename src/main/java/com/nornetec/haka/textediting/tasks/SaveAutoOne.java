/*
 * Saves the document through SaveBase under the fixed name TextEditingAutoOne.txt with the
 * _auto_one suffix, then waits through a delay task before moving the activity to its next task.
 * The constructor shows the save progress message.
 */
package com.nornetec.haka.textediting.tasks;

import com.nornetec.haka.textediting.R;
import com.nornetec.haka.textediting.TextEditingWorkload;
import com.nornetec.haka.textediting.utils.Log;

/**
 * Task to save document
 */
public class SaveAutoOne extends SaveBase {
    public static final String SAVE_SUFFIX = "_auto_one";
    private static final Class<SaveAutoOne> CLAZZ = SaveAutoOne.class;

    public SaveAutoOne(TextEditingWorkload activity) {
        super(activity);
        mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.save_destination_message));
    }

    @Override
    protected String doInBackground(String... params) {
        // The caller's params are discarded in favour of this task's fixed file name and suffix.
        return super.doInBackground(new String[]{"TextEditingAutoOne.txt", SAVE_SUFFIX});
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d(CLAZZ, "End");
        setAndExecuteDelayTask(new DelayTask() {
            @Override
            void continueTask() {
                SaveAutoOne.this.mActivity.nextTask();
            }
        });
    }
}
