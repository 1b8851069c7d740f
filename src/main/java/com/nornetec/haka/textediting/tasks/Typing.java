/*
 * Types one of three stored text lines into the workload's edit box, character by character, and
 * records timing results for that line. The constructor fixes the line and starts the clock, and
 * onPreExecute loads the texts. doInBackground then hands control to TypingBase, which calls
 * getContent and validateContinue for each character and endOfTyping once at the end. When the
 * per-line time budget runs out, the rest of the line is inserted in one step. endOfTyping then
 * scales the partial measurements up to full-line estimates, stores them and moves on to the next
 * task.
 */
package com.nornetec.haka.textediting.tasks;

import com.nornetec.haka.textediting.R;
import com.nornetec.haka.textediting.TextEditingWorkload;
import com.nornetec.haka.textediting.results.Results;
import com.nornetec.haka.textediting.utils.Config;
import com.nornetec.haka.textediting.utils.Log;
import com.nornetec.haka.textediting.utils.MeasurementList;

/**
 * Typing measures how long the system takes to receive key stroke input, process it and refresh the UI according to input.
 */
@Deprecated
public class Typing extends TypingBase {

    private static final Class<Typing> CLAZZ = Typing.class;

    /**
     * The public constructor passes the first entry as the start offset in the edit box.
     */
    static final int[] INSTRUCTION = new int[]{
            10979,
            60559,
            163953
    };

    /**
     * Selects which text is typed and which result keys and progress message are used; 0, 1 and 2
     * map to the beginning, middle and end.
     */
    int mCurrentLine = 0;

    private String[] mContent = new String[3];

    private boolean mLogOnce = true;

    /**
     * Set at construction, so the budget in validateContinue also counts any wait before the first
     * character is typed.
     */
    private long mStartTime;

    private Typing(TextEditingWorkload activity, int currentLine, int startIndex) {
        super(activity, startIndex);
        mCurrentLine = currentLine;
        mStartTime = System.currentTimeMillis();
        if (mCurrentLine == 0) {
            mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.type_beginning_message));
        } else if (mCurrentLine == 1) {
            mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.type_middle_message));
        } else if (mCurrentLine == 2) {
            mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.type_end_message));
        }
    }

    public Typing(TextEditingWorkload activity) {
        this(activity, INSTRUCTION[0]);
    }

    private Typing(TextEditingWorkload activity, int startIndex) {
        this(activity, 0, startIndex);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Loaded before doInBackground runs, because getContent and endOfTyping index into this
        // array.
        mContent[0] = mActivity.getResources().getString(R.string.typing_content_one);
        mContent[1] = mActivity.getResources().getString(R.string.typing_content_two);
        mContent[2] = mActivity.getResources().getString(R.string.typing_content_three);
    }

    @Override
    protected String doInBackground(String... params) {
        // Ignores params; the line number becomes the save name that TypingBase uses to label its
        // measurement lists.
        return super.doInBackground("typing_line_" + mCurrentLine);
    }

    @Override
    protected void endOfTyping(MeasurementList charResults, MeasurementList uiResults) {
        charResults.log();
        uiResults.log();
        Log.d(CLAZZ, "End");
        long charEstimatingAverage = 0;
        long uiEstimatingAverage = 0;
        // Did not get as many measurement done as there was character to type
        final int contentLength = mContent[mCurrentLine].length();
        int numberOfMeasurements = charResults.getNumberOfResults();
        // Fewer measurements than characters means the time budget cut the line short, so the
        // per-character average is scaled to the full length: 20 measurements averaging 12 ms on a
        // 50-character line give 600 ms.
        if (numberOfMeasurements < contentLength) {
            charResults.setVerboseLog(true);
            uiResults.setVerboseLog(true);
            charEstimatingAverage = charResults.getAverage() * contentLength;
            uiEstimatingAverage = uiResults.getAverage() * contentLength;
            Log.v(CLAZZ, "Estimating results are character: " + charEstimatingAverage + " ui: " + uiEstimatingAverage);
            charResults.setVerboseLog(false);
            uiResults.setVerboseLog(false);
        } else {
            // Every character was measured, so the totals are plain sums.
            charEstimatingAverage = charResults.sum();
            uiEstimatingAverage = uiResults.sum();
        }
        // Each branch records the measurement count, then the character and UI totals, and then
        // schedules the next workload task after a pause; the keys differ only by the beg, mid or
        // end suffix.
        if (!isCancelled()) {
            if (mCurrentLine == 0) {
                Results.add("type_text_char_num_beg",
                        "count", 0, numberOfMeasurements, false);
                Results.add("type_text_char_beg", 0,
                        charEstimatingAverage, false);
                Results.add("type_text_ui_beg", 0,
                        uiEstimatingAverage, false);
                // Wait a short moment and continue with next
                setAndExecuteDelayTask(new DelayTask(Config.SLEEP_TIME_SHORT) {

                    @Override
                    void continueTask() {
                        mActivity.nextTask();
                    }
                });
            } else if (mCurrentLine == 1) {
                Results.add("type_text_char_num_mid",
                        "count", 0, numberOfMeasurements, false);
                Results.add("type_text_char_mid", 0,
                        charEstimatingAverage, false);
                Results.add("type_text_ui_mid", 0,
                        uiEstimatingAverage, false);

                // Wait a short moment and continue with next
                setAndExecuteDelayTask(new DelayTask(Config.SLEEP_TIME_SHORT) {

                    @Override
                    void continueTask() {
                        mActivity.nextTask();
                    }
                });
            } else {
                // Any line other than 0 or 1 lands here, and the pause uses DelayTask's default
                // delay instead of SLEEP_TIME_SHORT.
                Results.add("type_text_char_num_end",
                        "count", 0, numberOfMeasurements, false);
                Results.add("type_text_char_end", 0,
                        charEstimatingAverage, false);
                Results.add("type_text_ui_end", 0,
                        uiEstimatingAverage, false);
                // Wait a short moment and continue with next
                setAndExecuteDelayTask(new DelayTask() {

                    @Override
                    void continueTask() {
                        mActivity.nextTask();
                    }
                });
            }
        } else {
            Log.e(CLAZZ, "Canceled", null);
            workloadFailed("Canceled");
        }
    }

    @Override
    void initContentView() {
        // No need for content
    }

    @Override
    protected String getContent() {
        // Must return the same text on every call, since TypingBase reads its length to decide
        // when the line is done.
        return mContent[mCurrentLine];
    }

    @Override
    protected boolean validateContinue() {
        // Time budget per character shrinks line by line: the first line gets the most, the last line exactly TIME_FOR_ONE_CHAR.
        double lightFactor = (3.0f - mCurrentLine) * 2.0f / 3.0f + 1.0f / 3.0f;
        long maxRuntimeOfThisSegment = (long) (getContent().length() * Config.TIME_FOR_ONE_CHAR * lightFactor);
        long elapsed = System.currentTimeMillis() - mStartTime;

        boolean continueRun = maxRuntimeOfThisSegment > elapsed;
        if (continueRun) {
            if (mLogOnce) {
                Log.v(CLAZZ, "MaxRuntime: " + maxRuntimeOfThisSegment + " > " + elapsed);
                mLogOnce = false;
            }
        } else {
            Log.d(CLAZZ, "MaxRuntime: " + maxRuntimeOfThisSegment + " < " + elapsed + " end typing for this line");
        }
        return continueRun;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Drops the loaded texts, so getContent and endOfTyping must not run after cleanup.
        mContent = null;
    }
}
