/*
 * Loads the destination document, then places the caret at a fixed offset, inserts the clipboard's
 * text there and then two images. For each insert it records the insertion time and the time until
 * the edit view next draws. Loading goes through the superclass with the destination path and the
 * load_second key. Each later step is posted on a view with a 2000 ms delay, and the last draw
 * callback schedules the activity's next task, so the steps run one after another on the UI
 * thread.
 */
package com.nornetec.haka.textediting.tasks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.Editable;

import com.nornetec.haka.textediting.R;
import com.nornetec.haka.textediting.TextEditingWorkload;
import com.nornetec.haka.textediting.results.Results;
import com.nornetec.haka.textediting.utils.Log;

/**
 * Task to paste image and text
 */
public class Paste extends ApplyImages {
    static final Class<Paste> CLAZZ = Paste.class;

    // Position in loaded document
    static final int PASTE_START_POSITION = 59219;

    public Paste(TextEditingWorkload activity) {
        super(activity);
        mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.paste_message));
    }

    @Override
    protected String doInBackground(String... params) {
        // Incoming params are replaced. mDestinationDocumentLocation must already be set, as the
        // second Decompress pass does for an entry whose name contains "destination"; if it is
        // null, toString throws here.
        return super.doInBackground(new String[]{ mActivity.mDestinationDocumentLocation.toString(), "load_second" });
    }

    @Override
    protected void onPostExecute(final String names) {
        super.onPostExecute(names);

        startPasteTask();
    }

    /**
     * Setup first pre-paste thread
     */
    private void startPasteTask() {
        Log.v(CLAZZ, "Do");
        Log.v(CLAZZ, "Wait: 2000");
        // The delay lets the loaded text lay out before the caret moves. If the task was cancelled
        // it only logs a warning and goes no further.
        mScroll.postDelayed(() -> {
            if (!isCancelled()) {
                Log.d(CLAZZ, "Scroll");
                mEditText.requestFocus();
                // setSelection, and the insert in executePaste, throw IndexOutOfBoundsException if
                // the loaded text is shorter than PASTE_START_POSITION.
                mEditText.setSelection(PASTE_START_POSITION, PASTE_START_POSITION);
                executePaste();
            } else {
                Log.w(CLAZZ, "Interupt check triggered (1)");
            }
        }, 2000L);
    }

    /** Post task after scroll **/
    private void executePaste() {
        Log.d(CLAZZ, "Do");
        Log.i(CLAZZ, "Get text from clipboard and paste");
        final Editable editable = mEditText.getText();

        long pasteTextTimeStart = System.currentTimeMillis();
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(mActivity.CLIPBOARD_SERVICE);
        // A primary clip with at least one item is required; getPrimaryClip returns null when the
        // clipboard holds nothing.
        ClipData.Item clipboardItem = clipboard.getPrimaryClip().getItemAt(0);
        CharSequence pasteString = clipboardItem.getText();
        editable.insert(PASTE_START_POSITION, new StringBuffer().append(pasteString));

        final long pasteTextTimeStop = System.currentTimeMillis();
        Results.add("paste_insert_text", pasteTextTimeStart, pasteTextTimeStop, true);

        final long pasteStop = pasteTextTimeStop;

        // This listener removes itself after the first draw, so paste_ui_text spans from the end
        // of the text insert to that one draw's timestamp.
        mEditText.setOnDrawListener((t, b) -> {
            final long timestamp = b;
            Log.d(CLAZZ, "EditText draw call. Time-end: " + timestamp);
            Results.add("paste_ui_text", pasteStop, timestamp, true);
            mEditText.setOnDrawListener(null);
        });

        mEditText.postDelayed(() -> {
            if(!isCancelled() && mEditText != null) {
                long pasteImageTimeStart = System.currentTimeMillis();
                // The images are inserted in the order 4, then 2, into the same editable, and both
                // fall inside one timed interval.
                updateImages("4", editable);
                updateImages("2", editable);

                final long pasteImageTimeStop = System.currentTimeMillis();
                Results.add("paste_insert_image", pasteImageTimeStart, pasteImageTimeStop, true);

                final long pasteIStop = pasteImageTimeStop;
                // The listener is registered before the focus and selection calls below, so the
                // redraw from the image spans and those calls is the one measured; after it,
                // another 2000 ms passes before the next task.
                mEditText.setOnDrawListener((rect, timestamp) -> {
                    final long time = timestamp;
                    Results.add("paste_ui_image", pasteIStop, time, true);
                    Log.d(CLAZZ, "EditText draw call. Time-end: " + time);
                    mEditText.setOnDrawListener(null);

                    mEditText.postDelayed(() -> {
                        if(mActivity != null) {
                            mActivity.nextTask();
                        } else {
                            workloadCanceled();
                        }
                    }, 2000L);
                });

                mEditText.requestFocus();
                mEditText.setSelection(PASTE_START_POSITION, PASTE_START_POSITION);
            } else {
                workloadCanceled();
            }
        }, 2000L);
    }

    /**
     * A cancelled or view-less task is reported as a workload failure rather than just stopping.
     */
    private void workloadCanceled() {
        Log.e(CLAZZ, "Canceled", null);
        workloadFailed("Canceled");
    }
}
