/*
 * Drives a simulated typing loop in the task's edit text, one character per step, inserted at
 * mStartIndex plus the step count. A subclass supplies the text, the stop check and the handling
 * of the final timings. doInBackground starts a chain of TypingTask delay tasks. Each task posts
 * the insertion to the edit text and times it. It then times a follow-up delay task as the UI
 * response, and from there schedules the next TypingTask carrying the same two measurement lists.
 * When the text is used up, the lists go to endOfTyping.
 */
package com.nornetec.gypsum.textediting.tasks;

import com.nornetec.gypsum.textediting.utils.Config;
import com.nornetec.haka.textediting.utils.Log;
import com.nornetec.gypsum.textediting.utils.MeasurementList;

public abstract class TypingBase extends TaskBase {

  private static final Class<TypingBase> CLAZZ = TypingBase.class;
  /**
   * Offset in the edit text where the first typed character is inserted.
   */
  int mStartIndex;

  public TypingBase(int startIndex) {
    mStartIndex = startIndex;
  }

  @Override
  protected String doInBackground(final String... params) {
    Log.d(CLAZZ, "Do");
    if (!isCancelled()) {

      // params[0] becomes the save name that labels both measurement lists.
      TypingTask tt = new TypingTask(params[0]);
      setAndExecuteDelayTask(tt);
    } else {
      Log.workloadFailed(CLAZZ, "Canceled", null);
    }
    return null;
  }

  @Override
  protected void onPreExecute() {
    // Focus is requested before typing starts; subclasses that override this must call super, as
    // Typing does.
    mEditText.requestFocus();
  }

  /**
   * Checked before every insertion; false ends the loop by inserting the remaining text in one
   * step.
   */
  protected abstract boolean validateContinue();

  protected abstract String getContent();

  @Override
  protected void onPostExecute(String myContent) {
  }

  protected abstract void endOfTyping(MeasurementList characterTime, MeasurementList uiTime);

  /**
   * One step of the loop. A new instance is created per character and the two lists are passed
   * along, so all samples of one run end up in the same lists.
   */
  private class TypingTask extends DelayTask {

    final Class<TypingTask> CLAZZ_TYPING_TASK = TypingTask.class;
    /**
     * Offset into getContent(), counted from mStartIndex.
     */
    int mCurrentIndex = 0;
    String mSaveName;
    MeasurementList mCharacterTime;
    MeasurementList mUiTime;

    TypingTask(int currentIndex, String saveName, int sleep, MeasurementList characterTime, MeasurementList uiTime) {
      super(sleep);
      init(currentIndex, saveName);
      mCharacterTime = characterTime;
      mUiTime = uiTime;
    }

    public TypingTask(String saveName) {
      super(-1);
      init(0, saveName);
      mCharacterTime = new MeasurementList("Character " + saveName, false);
      mUiTime = new MeasurementList("Ui " + saveName, false);
    }

    private void init(int currentIndex, String saveName) {
      mCurrentIndex = currentIndex;
      mSaveName = saveName;
    }


    @Override
    void continueTask() {
      // The index is fixed before posting, so the selection and the insertion use the same
      // position.
      final int index = mStartIndex + mCurrentIndex;
      mEditText.setSelection(index);

      if (!isCancelled()) {
        Runnable r = new Runnable() {
          @Override
          public void run() {
            if (!isCancelled()) {
              final String content = getContent();
              // Character time covers the validateContinue call and the insertion.
              final long start = System.nanoTime();
              final boolean continueRun = validateContinue();
              final CharSequence sequence;
              if (continueRun) {
                sequence = content.subSequence(mCurrentIndex, mCurrentIndex + 1);
              } else {
                // Stopping early inserts everything from the current offset, so the text is always
                // completed, and this counts as one sample.
                sequence = content.subSequence(mCurrentIndex, content.length());
              }
              mEditText.getText().insert(index, sequence);

              final long end = System.nanoTime();
              mCharacterTime.add(end - start);

              // UI time runs from here until the follow-up delay task runs.
              final long UiResponseStart = System.nanoTime();
              if (!isCancelled()) {
                setAndExecuteDelayTask(new DelayTask(-1) {

                  @Override
                  void continueTask() {
                    // This end shadows the one above, so dt below spans from before the insertion
                    // to the end of the UI wait.
                    final long end = System.nanoTime();
                    mUiTime.add(end - UiResponseStart);

                    if (continueRun) {
                      mCurrentIndex++;
                    } else {
                      mCurrentIndex = content.length();
                    }

                    if (!isCancelled()) {
                      if (mCurrentIndex < content.length()) {
                        // The step waits out the rest of SLEEP_BETWEEN_TYPING. If the step took 25
                        // ms, the next one starts after 65 ms. At 90 ms or more it is scheduled
                        // with -1, like the first step.
                        int dt = (int) ((end - start) / 1000000);
                        int sleep = Math.max(0, (Config.SLEEP_BETWEEN_TYPING - dt));
                        if (sleep <= 0) {
                          setAndExecuteDelayTask(new TypingTask(mCurrentIndex, mSaveName, -1, mCharacterTime, mUiTime));
                        } else {
                          setAndExecuteDelayTask(new TypingTask(mCurrentIndex, mSaveName, sleep, mCharacterTime, mUiTime));
                        }
                      } else {
                        endOfTyping(mCharacterTime, mUiTime);
                      }
                      // The lists now belong to the next task or to endOfTyping, so this task
                      // drops its references.
                      mCharacterTime = null;
                      mUiTime = null;
                    } else {
                      Log.workloadFailed(CLAZZ_TYPING_TASK, "Canceled", null);
                    }
                  }
                });
              } else {
                Log.workloadFailed(CLAZZ_TYPING_TASK, "Canceled", null);
              }
            } else {
              Log.workloadFailed(CLAZZ_TYPING_TASK, "Canceled", null);
            }
          }
        };

        mEditText.post(r);

      } else {
        Log.workloadFailed(CLAZZ_TYPING_TASK, "Canceled", null);
      }
    }
  }
}
