/*
 * Loads the source document through the ApplyImages base task. After a two-second wait it scrolls
 * to the top, selects a fixed character range in the editor and copies it to the clipboard as
 * plain text, timing the selection and clipboard write as the copy result. After another two
 * seconds it advances to the next task, or fails the workload if the task was cancelled in the
 * meantime.
 */
package com.nornetec.haka.textediting.tasks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.nornetec.haka.textediting.R;
import com.nornetec.haka.textediting.TextEditingWorkload;
import com.nornetec.haka.textediting.results.Results;
import com.nornetec.haka.textediting.utils.Log;

/**
 * Autocopy tests copy function by setting text selection to EditText and copying the selected text to the clipboard.
 */
public class Copy extends ApplyImages {

    final static Class<Copy> CLAZZ = Copy.class;

    static final int COPY_START_POSITION = 0;
    /**
     * The text must hold at least this many characters; a shorter document makes setSelection or
     * subSequence throw, and the catch reports that as a failed workload.
     */
    static final int COPY_END_POSITION = 103143;
    static final int SCROLL_AMOUNT = 0;

    public Copy(final TextEditingWorkload activity) {
        super(activity);

        mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.copy_message));
    }

    @Override
    protected String doInBackground(String... params) {
        // Passes the document location and the load_first flag to the base task in place of the
        // caller's parameters.
        return super.doInBackground(new String[]{"" + mActivity.mSourceDocumentLocation, "load_first"});
    }

    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);

        // The copy is only scheduled from here, so it never starts before the base task's
        // post-execute step has run.
        startCopyTask();
    }

    private void startCopyTask() {
        Log.d(CLAZZ, "Do");

        Log.v(CLAZZ, "Wait: 2000");
        mScroll.postDelayed(() -> {
            if (!isCancelled()) {
                try {
                    Log.d(CLAZZ, "Scroll");
                    mScroll.smoothScrollTo(0, SCROLL_AMOUNT);

                    // Copy text to clipboard
                    Log.i(CLAZZ, "Paste to clipboard");
                    mEditText.requestFocus();
                    // The timer starts after focus is requested, so the copy time covers only the
                    // selection, the clip creation and the clipboard write.
                    long timerStart = System.currentTimeMillis();
                    mEditText.setSelection(COPY_START_POSITION, COPY_END_POSITION);
                    ClipData clip = ClipData.newPlainText("autoCopy", mEditText.getText().subSequence(COPY_START_POSITION, COPY_END_POSITION));
                    ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(clip);
                    Results.add("copy", timerStart, System.currentTimeMillis(), true);

                    Log.d(CLAZZ, "End");
                    Log.v(CLAZZ, "Wait: 2000");
                    mEditText.postDelayed(() -> {
                        Log.d(CLAZZ, "Next task");

                        if (!isCancelled()) {
                            // Proceed automatically
                            mActivity.nextTask();
                        } else {
                            Log.e(CLAZZ, "Canceled", null);
                            workloadFailed("Canceled");
                        }
                    }, 2000L);


                } catch (Exception e) {
                    Log.e(CLAZZ, "Exception", null);
                    workloadFailed("Exception");


                }
            }
        }, 2000L);
    }
}
