/*
 * Inserts one picture into the editor at a fixed text offset and times three phases: building the
 * image span off the UI thread, inserting its tag text and span, and the wait until the editor
 * next draws. onPreExecute places the cursor and doInBackground creates the span in mIs.
 * onPostExecute inserts the span, and the first draw afterwards records the UI response and moves
 * on to the next task.
 */
package com.nornetec.haka.textediting.tasks;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.nornetec.haka.textediting.R;
import com.nornetec.haka.textediting.TextEditingWorkload;
import com.nornetec.haka.textediting.results.Results;
import com.nornetec.haka.textediting.utils.Log;

public class AddImage extends TaskBase {
    static final Class<AddImage> CLAZZ = AddImage.class;

    /**
     * Offset where the tag is inserted; the editor text must already be at least this long for the
     * selection and insert to succeed.
     */
    private static final int ADD_IMAGE_AT = 14977;
    /**
     * Placeholder text "<<image_5>>" that the span covers, in the 11-character tag layout
     * ApplyImages parses.
     */
    private static final String IMAGE_TAG = "<<image_" + 5 + ">>";
    private ImageSpan mIs;

    private int mWidth;

    public AddImage(TextEditingWorkload task) {
        super(task);
        task.updateProgressIndicator(mActivity.getResources().getString(R.string.add_image));
        mWidth = getScreenWidth(task);
    }

    @Override
    void initContentView() {
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            Log.d(CLAZZ, "Do");
            
            long now = System.currentTimeMillis();
            Drawable d = getDrawable(5, mWidth);
            mIs = new ImageSpan(d);
            
            // Timestamps come from System.currentTimeMillis, so this value matches the millisecond
            // unit this add overload assigns.
            Results.add(Results.INSERT_IMG_CREATE_IMAGE, now, System.currentTimeMillis(), true);
        } catch (Exception e) {
            Log.e(CLAZZ, "Adding of image failed", e);
            workloadFailed("Adding of image failed");
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        mEditText.requestFocus();
        Log.d(CLAZZ, "Store for modifying");
        mEditText.setSelection(ADD_IMAGE_AT, ADD_IMAGE_AT);
    }

    @Override
    protected void onPostExecute(final String result) {
        Log.d(CLAZZ, "Show image");
        
        mEditText.requestFocus();
        mEditText.setSelection(ADD_IMAGE_AT, ADD_IMAGE_AT);
        Editable editable = mEditText.getEditableText();
        
        long now = System.currentTimeMillis();
        editable.insert(ADD_IMAGE_AT, IMAGE_TAG);
        editable.setSpan(mIs, ADD_IMAGE_AT, ADD_IMAGE_AT + IMAGE_TAG.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        final long nowUI = System.currentTimeMillis();
        
        Results.add(Results.INSERT_IMG_TEXT, now, nowUI, true);

        // The response time runs from the end of insertion to the next draw; the listener is
        // replaced with null after its first call, so the result is added once.
        mEditText.setOnDrawListener((view, now_NA) -> {
            Results.add(Results.INSERT_IMG_UI_RESPONSE, nowUI, System.currentTimeMillis(), true);

            mEditText.setOnDrawListener(null);

            // A cancelled task still records the response but does not advance to the next task.
            if (!this.isCancelled()) {
                Log.d(CLAZZ, "End");

                setAndExecuteDelayTask(new DelayTask() {
                    @Override
                    void continueTask() {
                        mActivity.nextTask();
                    }
                });
            }
        });
    }

    @Override
    public void cleanup() {
        super.cleanup();
        mIs = null;
    }
}
