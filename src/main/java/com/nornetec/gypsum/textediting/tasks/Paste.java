/*
 * Inserts the system clipboard's text into the editor at a fixed offset and times each step of the
 * paste. The parent's image-loading work runs first, and its completion triggers startPasteTask.
 * startPasteTask waits 2000 ms, places the cursor, waits another 1000 ms and then starts
 * PasteText. PasteText sleeps 1000 ms off the UI thread, then on the UI thread reads the
 * clipboard, inserts the text, records results and updates images. After further delays it hands
 * control to SaveAs. Cancellation is checked at each delayed step, and interrupt also cancels a
 * running PasteText.
 */
package com.nornetec.gypsum.textediting.tasks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;

import com.nornetec.gypsum.textediting.R;
import com.nornetec.gypsum.textediting.results.Results;
import com.nornetec.haka.textediting.utils.Log;

/**
 * Paste data from system clipboard to text field
 */
public class Paste extends ApplyImages {

    static final Class<Paste> CLAZZ = Paste.class;

    /** Paste start position for cursor. */
    static final int PASTE_START_POSITION = 59219;

    /**
     * Set only after both delays in startPasteTask have passed, so it is null before then and
     * again after cleanup, which is why interrupt checks it.
     */
    PasteText mPasteText;

    /**
     * The TaskBase constructor has already run, so mActivity is set by the time the progress text
     * is updated.
     */
    public Paste() {
        super();

        mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.paste_message));
    }

    @Override
    protected String doInBackground(String... params) {
        // Ignores its own params and passes the destination document location plus the two result
        // names to the parent's loading work.
        return super.doInBackground(mActivity.mDestinationDocumentLocation.toString(), "load_second", "load_second_img");
    }

    @Override
    protected void onPostExecute(final String myContent) {
        // The parent's post-processing finishes before the paste sequence is scheduled.
        super.onPostExecute(myContent);
        startPasteTask();
    }

    void startPasteTask() {
        Log.v(CLAZZ, "Do");

        // Wait a moment before moving to the paste position
        Log.v(CLAZZ, "Wait: 2000");
        // Posted on the scroll view so the delayed code runs on the UI thread; isCancelled here is
        // this Paste task's own flag.
        mScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isCancelled()) {
                    Log.d(CLAZZ, "Scroll");
                    // The cursor goes to PASTE_START_POSITION, the same offset PasteText inserts
                    // at, so the editor text must be at least that long.
                    mEditText.requestFocus();
                    // Move cursor to the paste position
                    mEditText.setSelection(PASTE_START_POSITION, PASTE_START_POSITION);
                    // Short delay before pasting
                    mEditText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCancelled()) {
                                // Paste runs as its own task so that it can be cancelled
                                mPasteText = new PasteText();
                                // Paste itself has already completed at this point, so from here
                                // on only mPasteText can still be cancelled.
                                mPasteText.execute();
                            } else
                                Log.w(CLAZZ, "Interupt check triggered (2)");
                        }
                    }, 1000L);
                } else
                    Log.w(CLAZZ, "Interupt check triggered (1)");
            }
        }, 2000L);

    }

    @Override
    public void interrupt(boolean value) {
        // The base class cancels any pending delay task; when value is false nothing is cancelled
        // at all.
        super.interrupt(value);

        // Cancel PasteText also
        if (value && mPasteText != null)
            mPasteText.cancel(true);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Only drops the reference; a PasteText that is still running is not cancelled here.
        mPasteText = null;
    }

    /**
     * Paste system clipboard data to text field
     */
    class PasteText extends AsyncTask<String, Void, String> {

        final Class<PasteText> CLAZZ_PASTE_TEXT = PasteText.class;

        @Override
        protected String doInBackground(String... strings) {

            // Sleep a moment for paste timing
            Log.v(CLAZZ_PASTE_TEXT, "Wait: 1000");
            try {
                // Runs on a worker thread, so the pause does not block the UI; if it is
                // interrupted, the failure is logged and the method still returns null.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                Log.workloadFailed(CLAZZ_PASTE_TEXT, "Sleep interrupted", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String myContent) {
            Log.d(CLAZZ_PASTE_TEXT, "Do");

            Log.i(CLAZZ_PASTE_TEXT, "Get text from clipboard and paste");
            // Fetched before the first timestamp, so the Editable lookup is not counted in any
            // step.
            final Editable text = mEditText.getText();

            // Each step starts at the time the previous one ended
            long startGetClipboard, startGetClipboardItem, startGetClipboardItemText, startCreateSB, startSBAppendText, startInsertText, endGetClipboard, endGetClipboardItem, endGetClipboardItemText, endCreateSB, endSBAppendText, endInsertText;
            // Because each start equals the previous end, the six intervals are contiguous and
            // together cover everything from the clipboard lookup to the end of the insert.
            startGetClipboard = System.nanoTime();
            ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            endGetClipboard = System.nanoTime();

            startGetClipboardItem = endGetClipboard;
            ClipData pasteData = clipboard.getPrimaryClip();
            // Only the first clip item is used.
            ClipData.Item item = pasteData.getItemAt(0);
            endGetClipboardItem = System.nanoTime();

            startGetClipboardItemText = endGetClipboardItem;
            // Only the item's plain text is read.
            CharSequence clipText = item.getText();
            endGetClipboardItemText = System.nanoTime();

            startCreateSB = endGetClipboardItemText;
            StringBuffer sb = new StringBuffer();
            endCreateSB = System.nanoTime();

            startSBAppendText = endCreateSB;
            sb.append(clipText);
            endSBAppendText = System.nanoTime();

            startInsertText = endSBAppendText;
            // The insert edits the editor's content in place, shifting any text at or after the
            // offset to the right.
            text.insert(PASTE_START_POSITION, sb);
            endInsertText = System.nanoTime();

            // The results are recorded after the insert so the Results calls fall outside every
            // measured interval.
            Results.add("paste_get_clipboard", startGetClipboard, endGetClipboard, true);
            Results.add("paste_get_clipboard_item", startGetClipboardItem, endGetClipboardItem, true);
            Results.add("paste_get_clipboard_item_text", startGetClipboardItemText, endGetClipboardItemText, true);
            Results.add("paste_create_sb", startCreateSB, endCreateSB, true);
            Results.add("paste_sb_append_text", startSBAppendText, endSBAppendText, true);
            Results.add("paste_insert_text", startInsertText, endInsertText, true);

            // Measure UI impacting operations in their own section
            final long startPasteUI = System.nanoTime();
            // The runnable is queued behind the UI work triggered by the insert, so paste_ui
            // measures how long the queue takes to reach it.
            mEditText.post(new Runnable() {
                @Override
                public void run() {
                    long endPasteUI = System.nanoTime();
                    Results.add("paste_ui", startPasteUI, endPasteUI, true);

                    // Update images in the pasted region
                    updateImages("4", text);
                    // Both updateImages calls run after the insert, so the pasted region is
                    // covered, and both act on the same Editable.
                    updateImages("2", text);

                    mEditText.invalidate(); // Invalidate all that has been done above

                    // Inside these runnables isCancelled resolves to PasteText, because Runnable
                    // has no such method. Since this code already runs on the UI thread,
                    // runOnUiThread executes its runnable immediately.
                    if (!isCancelled()) {
                        // Paste of text is finished here
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Focus and cursor return to the insertion offset, which now sits
                                // in front of the pasted text.
                                mEditText.requestFocus();
                                // Move cursor to the paste position
                                mEditText.setSelection(PASTE_START_POSITION, PASTE_START_POSITION);
                                Log.d(CLAZZ_PASTE_TEXT, "End");

                                if (!isCancelled()) {
                                    // Continue with SaveAs after a delay
                                    mEditText.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isCancelled()) {
                                                // The delay task is held by Paste, so
                                                // Paste.interrupt can cancel it; with the default
                                                // 2000 ms delay, SaveAs starts three seconds after
                                                // this point.
                                                setAndExecuteDelayTask(new DelayTask() {
                                                    @Override
                                                    void continueTask() {
                                                        mActivity.nextTask(new SaveAs());
                                                    }
                                                });
                                            } else
                                                Log.workloadFailed(CLAZZ_PASTE_TEXT, "Canceled", null);
                                        }
                                    }, 1000L);
                                } else
                                    Log.workloadFailed(CLAZZ_PASTE_TEXT, "Canceled", null);
                            }
                        });
                    } else {
                        Log.workloadFailed(CLAZZ_PASTE_TEXT, "Canceled", null);
                    }

                }
            });

        }

    }

}
