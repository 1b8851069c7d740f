/*
 * Times a cut of one text range and a paste of it at another offset in the editor, splitting both
 * into separately measured steps plus two UI response times per run. Each run is one instance
 * whose steps are chained through nested delayed tasks. EndTask hands the same MeasurementList
 * objects to a fresh instance for the next run, so times accumulate. After the last row of
 * INSTRUCTIONS the sums are reported and the workload moves on. The public constructor starts run
 * 1 with empty lists; the private one continues a chain.
 */
package com.nornetec.haka.textediting.tasks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;

import com.nornetec.haka.textediting.R;
import com.nornetec.haka.textediting.TextEditingWorkload;
import com.nornetec.haka.textediting.results.Results;
import com.nornetec.haka.textediting.utils.Log;
import com.nornetec.haka.textediting.utils.MeasurementList;

@Deprecated
public class CutAndPaste extends TaskBase {
    static final Class<CutAndPaste> CLAZZ = CutAndPaste.class;

    private static final int FROM = 0;
    private static final int LENGTH = 1;
    private static final int TO = 2;
    /**
     * Columns are indexed by FROM, LENGTH and TO, and row mRun - 1 drives run mRun, so each added
     * row adds a run through MAX_RUNS. In both rows TO lies before FROM, so removing the cut range
     * does not shift the paste offset.
     */
    private static final int[][] INSTRUCTIONS = {{53421, 1698, 28769}, {53912, 1207, 40547}}; // one row of instructions for each run
    static final int MAX_RUNS = INSTRUCTIONS.length;

    MeasurementList mCutCharSequence;
    MeasurementList mCutGetClipdata;
    MeasurementList mCutSetPrimaryClipdata;
    MeasurementList mCutDeleteText;
    MeasurementList mCutRepositionText;

    MeasurementList mPasteGetClipdataItem;
    MeasurementList mPasteInsertText;
    MeasurementList mPasteRepositionText;

    MeasurementList mUiResponseTime;
    MeasurementList mFixTime;

    ClipboardManager mClipBoard;

    int mRun;
    /**
     * Timestamp taken just before each UI response wait; the waiting task adds the elapsed time,
     * and EndTask adds the second sample.
     */
    long mUiResponseStart = 0;

    public CutAndPaste(TextEditingWorkload mActivity) {
        super(mActivity);
        initialize(1,
                new MeasurementList("uiResponse", true),
                new MeasurementList("cutCharSequence", true),
                new MeasurementList("cutGetClipdata", true),
                new MeasurementList("cutSetPrimaryClipdata", true),
                new MeasurementList("cutDeleteText", true),
                new MeasurementList("cutRepositionText", true),
                new MeasurementList("pasteGetClipdataItem", true),
                new MeasurementList("pasteInsertText", true),
                new MeasurementList("pasteRepositionText", true),
                new MeasurementList("fixTime"));
    }

    private CutAndPaste(TextEditingWorkload mActivity, int run,
                        MeasurementList uiResponseTime,
                        MeasurementList cutCharSequence, MeasurementList cutGetClipdata, MeasurementList cutSetPrimaryClipdata, MeasurementList cutDeleteText, MeasurementList cutRepositionText,
                        MeasurementList pasteGetClipdataItem, MeasurementList pasteInsertText, MeasurementList pasteRepositionText,
                        MeasurementList fixTime) {
        super(mActivity);

        // Only chained runs update the progress text; the first run, started by the public
        // constructor, leaves it unchanged.
        mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.cut_paste_message));
        initialize(run,
                uiResponseTime,
                cutCharSequence, cutGetClipdata, cutSetPrimaryClipdata, cutDeleteText, cutRepositionText,
                pasteGetClipdataItem, pasteInsertText, pasteRepositionText,
                fixTime);
    }

    private final void initialize(int run,
                                  MeasurementList uiResponseTime,
                                  MeasurementList cutCharSequence, MeasurementList cutGetClipdata, MeasurementList cutSetPrimaryClipdata, MeasurementList cutDeleteText, MeasurementList cutRepositionText,
                                  MeasurementList pasteGetClipdataItem, MeasurementList pasteInsertText, MeasurementList pasteRepositionText,
                                  MeasurementList fixTime) {
        Log.d(CLAZZ, "Initialize");
        mClipBoard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);

        // Any run below 2, including 0 or negatives, becomes run 1, which keeps the row index mRun
        // - 1 from going negative.
        if (run <= 1) {
            mRun = 1;
        } else {
            mRun = run;
        }

        mUiResponseTime = uiResponseTime;
        mCutCharSequence = cutCharSequence;
        mCutGetClipdata = cutGetClipdata;
        mCutSetPrimaryClipdata = cutSetPrimaryClipdata;
        mCutDeleteText = cutDeleteText;
        mCutRepositionText = cutRepositionText;
        mPasteGetClipdataItem = pasteGetClipdataItem;
        mPasteInsertText = pasteInsertText;
        mPasteRepositionText = pasteRepositionText;
        mFixTime = fixTime;

        // These sums are only logged, as the totals carried into this run; for a chain started by
        // the public constructor they begin at the new, empty lists.
        long cut = mCutCharSequence.sum(false) + mCutGetClipdata.sum(false) + mCutSetPrimaryClipdata.sum(false) + mCutDeleteText.sum(false) + mCutRepositionText.sum(false);
        long paste = mPasteGetClipdataItem.sum(false) + mPasteInsertText.sum(false) + mPasteRepositionText.sum(false);
        Log.d(CLAZZ, "Cut and paste run: " + run + " of " + MAX_RUNS + " (measured times ui: " + uiResponseTime.sum(false) + " cut: " + cut + " paste: " + paste + " fix: " + fixTime.sum(false) + ")");
    }


    @Override
    void initContentView() {
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        Log.d(CLAZZ, "Do");

        // Example for run 1: from 53421, fromEnd 55119, to 28769, toEnd 30467; run 2 cuts 53912 to
        // 55119 and selects 40547 to 41754 after the paste.
        final int from = INSTRUCTIONS[mRun - 1][FROM];
        final int fromEnd = from + INSTRUCTIONS[mRun - 1][LENGTH];
        final int to = INSTRUCTIONS[mRun - 1][TO];
        final int toEnd = to + INSTRUCTIONS[mRun - 1][LENGTH];

        // Places the cursor at the cut start, then waits two seconds before selecting the range
        // and one more second before cutting.
        setSelected(from, from);

        Log.i(CLAZZ, "Select...");
        setAndExecuteDelayTask(new DelayTask(2000) { @Override void continueTask() {
            mEditText.requestFocus();

            Log.d(CLAZZ, "Select characters at index: " + from + " to " + fromEnd + " and cut");
            setSelected(from, fromEnd);

            Log.i(CLAZZ, "Cut...");
            // Cut
            setAndExecuteDelayTask(new DelayTask(1000) { @Override void continueTask() {
                Editable editable = mEditText.getText();

                // Each stamp ends one step and starts the next, so the five cut lists get
                // consecutive, non-overlapping slices of one timed block.
                long start = System.currentTimeMillis();
                CharSequence charSequence = editable.subSequence(from, fromEnd);
                long charSequenceEnd = System.currentTimeMillis();
                ClipData clip = ClipData.newPlainText("autoCut", charSequence);
                long clipEnd = System.currentTimeMillis();
                mClipBoard.setPrimaryClip(clip);
                long setClipEnd = System.currentTimeMillis();
                editable.delete(from, fromEnd);
                long deleteEnd = System.currentTimeMillis();
                // setSelected goes through runOnUiThread, so if this runs off the UI thread, the
                // reposition time covers only posting the selection, not applying it.
                setSelected(from, from);
                long cursorEnd = System.currentTimeMillis();

                mCutCharSequence.add(charSequenceEnd - start);
                mCutGetClipdata.add(clipEnd - charSequenceEnd);
                mCutSetPrimaryClipdata.add(setClipEnd - clipEnd);
                mCutDeleteText.add(deleteEnd - setClipEnd);
                mCutRepositionText.add(cursorEnd - deleteEnd);

                // paste from clipboard
                Log.i(CLAZZ, "Paste...");
                // The first response time runs from here until the next delayed task gets to run.
                mUiResponseStart = System.currentTimeMillis();

            setAndExecuteDelayTask(new DelayTask(-1) { @Override void continueTask() {
                mUiResponseTime.add(System.currentTimeMillis() - mUiResponseStart);
                mUiResponseStart = 0;
                Log.v(CLAZZ, "UiResponseTime(partial 1): " + mUiResponseTime.sum(false));

            setAndExecuteDelayTask(new DelayTask(1000) { @Override void continueTask() {
                long pasteStart = System.currentTimeMillis();

                // Reads the first item of the current primary clip, which is the one set during
                // the cut unless something replaced it.
                ClipData.Item item = mClipBoard.getPrimaryClip().getItemAt(0);
                long getItemEnd = System.currentTimeMillis();
                // The insert goes into the Editable captured before the cut, at offset to in the
                // already shortened text.
                editable.insert(to, item.getText());
                long insertEnd = System.currentTimeMillis();
                setSelected(to, toEnd);
                long cursorEnd2 = System.currentTimeMillis();

                mPasteGetClipdataItem.add(getItemEnd - pasteStart);
                mPasteInsertText.add(insertEnd - getItemEnd);
                mPasteRepositionText.add(cursorEnd2 - insertEnd);

                mUiResponseStart = System.currentTimeMillis();

                setAndExecuteDelayTask(new DelayTask(-1) { @Override void continueTask() {
                    EndTask();

                }});
            }});
            }});
            }});
        }});
        // Returns at once; the cut, the paste and EndTask all run later through the chained
        // delays.
        return null;
    }

    /**
     * Selection changes are posted to the UI thread; runOnUiThread runs the block right away when
     * the caller is already on it.
     */
    void setSelected(final int startIndex, final int endIndex) {

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(CLAZZ, "Select text");
                mEditText.requestFocus();
                mEditText.setSelection(startIndex, endIndex);
            }
        });
    }

    void EndTask() {
        // Adds the second UI response sample, measured from the stamp taken after the paste, so
        // each run contributes two samples.
        mUiResponseTime.add(System.currentTimeMillis() - mUiResponseStart);
        Log.v(CLAZZ, "UiResponseTime(partial 2): " + mUiResponseTime.sum(false));

        mEditText.invalidate();

        Log.d(CLAZZ, "End run: " + (mRun) + " of " + MAX_RUNS);
        // mRun is advanced before the check, so with two rows run 1 hands off to run 2, and run 2
        // reports.
        mRun++;
        if (mRun <= MAX_RUNS) {
            setAndExecuteDelayTask(new DelayTask(1000) { @Override void continueTask() {
                // The new instance gets the same lists, so its measurements add to this run's
                // instead of starting from zero.
                mActivity.nextTaskExplicit(new CutAndPaste(mActivity, mRun,
                        mUiResponseTime,
                        mCutCharSequence, mCutGetClipdata, mCutSetPrimaryClipdata, mCutDeleteText, mCutRepositionText,
                        mPasteGetClipdataItem, mPasteInsertText, mPasteRepositionText,
                        mFixTime));
            }});
        } else {
            Log.d(CLAZZ, "End");

            setAndExecuteDelayTask(new DelayTask(1000) { @Override void continueTask() {
                // Reporting uses sum() over all runs, while the logging in initialize uses
                // sum(false).
                Results.add("cp_cut_char_sequence", 0, mCutCharSequence.sum(), true);
                Results.add("cp_cut_get_clipdata", 0, mCutGetClipdata.sum(), true);
                Results.add("cp_cut_set_primary_clipdata", 0, mCutSetPrimaryClipdata.sum(), true);
                Results.add("cp_cut_delete_text", 0, mCutDeleteText.sum(), true);
                Results.add("cp_cut_reposition_text", 0, mCutRepositionText.sum(), true);
                Results.add("cp_paste_get_clipdata_item", 0, mPasteGetClipdataItem.sum(), true);
                Results.add("cp_paste_insert_text", 0, mPasteInsertText.sum(), true);
                Results.add("cp_paste_reposition_text", 0, mPasteRepositionText.sum(), true);
                Results.add("cp_ui_response", 0, mUiResponseTime.sum(), true);

                // Only the final run advances the normal task sequence; earlier runs hand over
                // through nextTaskExplicit.
                mActivity.nextTask();
            }});
        }
    }

    @Override
    protected void onPostExecute(final String result) {
    }

    @Override
    public void cleanup() {
        super.cleanup();
        mClipBoard = null;
    }
}
