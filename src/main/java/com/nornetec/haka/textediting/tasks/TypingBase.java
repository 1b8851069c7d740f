package com.nornetec.haka.textediting.tasks;

import com.nornetec.haka.textediting.TextEditingWorkload;
import com.nornetec.haka.textediting.utils.Config;
import com.nornetec.haka.textediting.utils.Log;
import com.nornetec.haka.textediting.utils.MeasurementList;

/**
 * Base class for typing content to an text edit box.
 * <p/>
 * This class should be subclassed so that each character is typed until getContent().length() if
 * validateContinue() returns true during the call. In case it returns false, method endOfTyping()
 * should be called.
 * <p/>
 * This class assumes that the first call to getContent() returns the same length of string as later
 * calls. This is required to correctly measure typing response.
 */
@Deprecated
public abstract class TypingBase extends TaskBase {

    private static final Class<TypingBase> CLAZZ = TypingBase.class;

    /**
     * Offset added to the per-character index to get the insertion position in mEditText.
     */
    int mStartIndex;

    /**
     * @param activity   TextEditingWorkload
     * @param startIndex Start location in mEditText content.
     */
    public TypingBase(TextEditingWorkload activity, int startIndex) {
        super(activity);
        mStartIndex = startIndex;
    }

    @Override
    protected String doInBackground(String... params) {
        Log.d(CLAZZ, "Do");

        if (!isCancelled()) {
            // params[0] is the save name. A call with no params fails on array access.
            setAndExecuteDelayTask(new TypingTask(params[0]));
        } else {
            Log.e(CLAZZ, "Canceled", null);
            workloadFailed("Canceled");
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
    }

    /**
     * Each instance types one character, or the rest of the content, and then schedules a fresh
     * TypingTask for the next index. Both measurement lists pass along the chain.
     */
    private class TypingTask extends DelayTask {

        final Class<TypingTask> CLAZZ_TYPING_TASK = TypingTask.class;

        int mCurrentIndex = 0;

        String mSaveName;

        MeasurementList mCharacterTime;

        MeasurementList mUiTime;

        /**
         * Construct a new upcoming task.
         *
         * @param index            Character position in mEditText a.k.a current index to content
         * @param saveName         Name to save the mCharacterTime and mUiTime later
         * @param waitMilliseconds How long to wait before continuing task
         * @param charTimes        Character time results for all measurements
         * @param uiTimes          UI time times for all measurements
         */
        TypingTask(int index, String saveName, int waitMilliseconds, MeasurementList charTimes, MeasurementList uiTimes) {
            super(waitMilliseconds);
            init(index, saveName);
            mCharacterTime = charTimes;
            mUiTime = uiTimes;
        }

        /**
         * @param saveName Name to save the mCharacterTime and mUiTime later
         */
        public TypingTask(String saveName) {
            // -1 is the wait value this class also passes when no typing delay is left.
            super(-1);
            init(0, saveName);
            // One pair of lists per typed content, created only by this first task of the chain.
            mCharacterTime = new MeasurementList("Character " + saveName, false);
            mUiTime = new MeasurementList("Ui " + saveName, false);
        }

        private void init(int currentIndex, String saveName) {
            mCurrentIndex = currentIndex;
            mSaveName = saveName;
        }

        @Override
        void continueTask() {
            // The position is fixed before posting, and the posted runnable inserts at this same
            // index.
            final int index = mStartIndex + mCurrentIndex;
            mEditText.setSelection(index);
            if (!isCancelled()) {
                final Runnable run = new Runnable() {

                    @Override
                    public void run() {
                        if (!isCancelled()) {
                            // Content is read again for every character, so its length must stay
                            // constant.
                            final String content = getContent();
                            long characterResponseStart = System.currentTimeMillis();
                            // Character time starts before validateContinue, so its cost is part
                            // of each measurement.
                            final boolean continueRun = validateContinue();
                            // When typing must stop, everything from the current index to the end
                            // goes in at once, still as one measurement. Content must be
                            // non-empty, or the one-character slice fails.
                            CharSequence charAtIndex = continueRun ? content.subSequence(mCurrentIndex, mCurrentIndex + 1) : content.subSequence(mCurrentIndex, content.length());
                            mEditText.getText().insert(index, charAtIndex);
                            long characterResponseEnd = System.currentTimeMillis();
                            long characterResponseTime = characterResponseEnd - characterResponseStart;
                            mCharacterTime.add(characterResponseTime);
                            // Measure UI response by:
                            // Put up a runnable to run when UI thread has finished proceeding its current queue.
                            // 1. get current time
                            long UiResponseStart = System.currentTimeMillis();
                            if (!isCancelled()) {
                                // UI time runs from queuing this task until it runs, i.e. how long
                                // the UI takes to work through what the insert queued.
                                setAndExecuteDelayTask(new DelayTask(-1) {

                                    @Override
                                    void continueTask() {
                                        // 2. UI Thread runs this when current UI tasks are run and get time
                                        long uiResponseEnd = System.currentTimeMillis();
                                        // 3. get current time and subtract from start
                                        long uiResponseTime = uiResponseEnd - UiResponseStart;
                                        // 4. add difference to fraction of type variable
                                        mUiTime.add(uiResponseTime);
                                        // The index advances only after the UI time is recorded,
                                        // so both lists keep equal counts.
                                        if (continueRun) {
                                            // Step to the next character
                                            mCurrentIndex++;
                                        } else {
                                            // Exit condition
                                            mCurrentIndex = content.length();
                                        }
                                        if (!isCancelled()) {
                                            // Check if content has been typed
                                            if (mCurrentIndex < content.length()) {
                                                // How long to wait before running next insertion?
                                                final int typingDelay = Math.max(0, Config.SLEEP_BETWEEN_TYPING - (int) (uiResponseEnd - characterResponseStart));
                                                // Keeps a pace of SLEEP_BETWEEN_TYPING from
                                                // character start to UI response. 30 ms spent waits
                                                // 60 ms, while 120 ms spent clamps to 0 and
                                                // continues without wait. Math.max makes this branch
                                                // the zero case.
                                                if (typingDelay <= 0) {
                                                    // The same lists are handed on, so all measurements
                                                    // of one content end up in one pair.
                                                    setAndExecuteDelayTask(new TypingTask(mCurrentIndex, mSaveName, -1,
                                                            mCharacterTime, mUiTime));
                                                } else {
                                                    setAndExecuteDelayTask(new TypingTask(mCurrentIndex, mSaveName, typingDelay,
                                                            mCharacterTime, mUiTime));
                                                }
                                            } else {
                                                // Insert is ready!
                                                endOfTyping(mCharacterTime, mUiTime);
                                            }
                                            // stop object reuse
                                            mCharacterTime = null;
                                            mUiTime = null;
                                        } else {
                                            workloadCanceled();
                                        }
                                    }
                                });
                            } else {
                                workloadCanceled();
                            }
                        } else {
                            workloadCanceled();
                        }
                    }
                };
                // View.post runs the insert on the UI thread, after work already queued there.
                mEditText.post(run);
            } else {
                workloadCanceled();
            }
        }

        /**
         * Every cancellation path in the chain ends here and fails the workload.
         */
        private void workloadCanceled() {
            Log.e(CLAZZ_TYPING_TASK, "Canceled", null);
            workloadFailed("Canceled");
        }
    }

    /**
     * Insertion iterations have been run whether due to content ended or because of failure to continue the task.
     *
     * @param charResults List of character response time measurements
     * @param uiResults   List of ui response time measurements. Should have the same count as charResults.
     */
    protected abstract void endOfTyping(MeasurementList charResults, MeasurementList uiResults);

    /**
     * Get content that is being typed to the mEditText.
     *
     * @return String
     */
    protected abstract String getContent();

    /**
     * Used to determine whether to continue the typing or not.
     * Called before each character is being added to mEditText.
     * <p>This is useful because either the test may be timed. However, at least one character is always processed.</p>
     *
     * @return True if we should continue typing, else false.
     */
    protected abstract boolean validateContinue();

    @Override
    protected void onPreExecute() {
        // Focus is needed so the edit text behaves as a typing target. Subclasses overriding this
        // must call super, as Typing does.
        mEditText.requestFocus();
    }
}
