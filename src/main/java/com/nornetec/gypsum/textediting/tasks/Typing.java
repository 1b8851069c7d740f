/*
 * Types three passages into the shared edit text, one per task instance, each starting at its own
 * offset from INSTRUCTION, and records per-character and UI response times. The instance's
 * mCurrentLine picks the passage, the start index, the progress message and the result names. When
 * a passage is done, endOfTyping records results and schedules a new instance with mCurrentLine
 * plus one. After the third passage it hands over to AddImage. The typing loop itself runs in
 * TypingBase, which calls back into getContent, validateContinue and endOfTyping.
 */
package com.nornetec.gypsum.textediting.tasks;

import com.nornetec.gypsum.textediting.R;
import com.nornetec.gypsum.textediting.results.Results;
import com.nornetec.gypsum.textediting.utils.Config;
import com.nornetec.haka.textediting.utils.Log;
import com.nornetec.gypsum.textediting.utils.MeasurementList;

public class Typing extends TypingBase {

  private static final Class<Typing> CLAZZ = Typing.class;

  // Start indexes for typing at the beginning, middle and end of the text
  static final int[] INSTRUCTION = {
      10979,
      60559,
      163953

  };

  /**
   * Selects the passage, progress message, result names and time budget; only 0, 1 and 2 are
   * handled, since mContent holds three strings.
   */
  int mCurrentLine = 0;
  private String mContent[] = new String[3];
  private boolean mLogOnce = true;

  /**
   * Taken at construction, so the budget checked in validateContinue also counts the time before
   * the first character is typed.
   */
  private long mStartTime;

  Typing(int currentLine, int startIndex) {
    super(startIndex);
    mCurrentLine = currentLine;
    mStartTime = System.nanoTime();
    if (mCurrentLine == 0) {
      mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.type_beginning_message));
    } else if (mCurrentLine == 1) {
      mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.type_middle_message));
    } else if (mCurrentLine == 2) {
      mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.type_end_message));
    }
  }

  public Typing() {
    this(INSTRUCTION[0]);
  }

  private Typing(int startIndex) {
    this(0, startIndex);
  }

  @Override
  void initContentView() {
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    // The passages are loaded here, so getContent returns null for any line until this has run.
    mContent[0] = mActivity.getResources().getString(R.string.typing_content_one);
    mContent[1] = mActivity.getResources().getString(R.string.typing_content_two);
    mContent[2] = mActivity.getResources().getString(R.string.typing_content_three);
  }

  @Override
  protected String doInBackground(String... params) {
    // The incoming params are ignored; the save name passed on labels this line's measurement
    // lists, for example typing_line_1.
    return super.doInBackground("typing_line_" + mCurrentLine);
  }

  @Override
  protected void endOfTyping(MeasurementList characterTime, MeasurementList uiTime) {
    characterTime.log();
    uiTime.log();
    Log.d(CLAZZ, "End");

    int numExpected = mContent[mCurrentLine].length();
    int sampleCount = characterTime.getNumberOfResults();
    long character;
    long ui;

    // Fewer samples than characters means validateContinue cut typing short and the rest went in
    // as one insertion, so totals are extrapolated from the average. For example, 40 samples
    // averaging 2000000 ns for a 100-character passage give 200000000 ns.
    if (sampleCount < numExpected) {
      characterTime.setVerboseLog(true);
      uiTime.setVerboseLog(true);
      character = numExpected * characterTime.getAverage();
      ui = numExpected * uiTime.getAverage();
      Log.v(CLAZZ, "Estimating results are character: " + character + " ui: " + ui);
      characterTime.setVerboseLog(false);
      uiTime.setVerboseLog(false);
    } else {
      character = characterTime.sum();
      ui = uiTime.sum();
    }

    if (!isCancelled()) {
      if (mCurrentLine == 0) {
        // The sample count is recorded multiplied by 1000000, and the character and UI totals are
        // nanoTime differences.
        Results.add("type_text_char_num_beg", "count", 0L, sampleCount * 1000000, false);
        Results.add("type_text_char_beg", 0L, character, false);
        Results.add("type_text_ui_beg", 0L, ui, false);
        DelayTask dt = new DelayTask(Config.SLEEP_TIME_SHORT) {
          @Override
          void continueTask() {
            // Moves on to the middle passage after a short pause; mCurrentLine here is still this
            // finished instance's field.
            mActivity.nextTask(new Typing(mCurrentLine + 1, INSTRUCTION[1]));
          }
        };
        setAndExecuteDelayTask(dt);

      } else if (mCurrentLine == 1) {
        Results.add("type_text_char_num_mid", "count", 0L, sampleCount * 1000000, false);
        Results.add("type_text_char_mid", 0L, character, false);
        Results.add("type_text_ui_mid", 0L, ui, false);
        DelayTask dt = new DelayTask(Config.SLEEP_TIME_SHORT) {
          @Override
          void continueTask() {
            mActivity.nextTask(new Typing(mCurrentLine + 1, INSTRUCTION[2]));
          }
        };
        setAndExecuteDelayTask(dt);

      } else {
        Results.add("type_text_char_num_end", "count", 0L, sampleCount * 1000000, false);
        Results.add("type_text_char_end", 0L, character, false);
        Results.add("type_text_ui_end", 0L, ui, false);
        // The last line uses DelayTask's default delay before the next workload step.
        DelayTask dt = new DelayTask() {
          @Override
          void continueTask() {
            mActivity.nextTask(new AddImage());
          }
        };
        setAndExecuteDelayTask(dt);
      }
    } else {
      Log.workloadFailed(CLAZZ, "Canceled", null);
    }
  }

  @Override
  protected String getContent() {
    return mContent[mCurrentLine];
  }

  @Override
  protected boolean validateContinue() {
    float maxRatio = 2f * (3f - mCurrentLine) / 3f + 1f / 3f;
    long maxRuntime = (long) ((double) maxRatio * (Config.TIME_FOR_ONE_CHAR * getContent().length()));
    long currentRuntime = (System.nanoTime() - mStartTime) / 1000000;
    // Returning false makes TypingBase insert the rest of the passage at once, which ends the
    // line.
    boolean doContinue = maxRuntime > currentRuntime;
    if (doContinue) {
      // Only the first passing check is logged, to avoid one log line per character.
      if (mLogOnce) {
        Log.v(CLAZZ, "MaxRuntime: " + maxRuntime + " > " + currentRuntime);
        mLogOnce = false;
      }
    } else {
      Log.d(CLAZZ, "MaxRuntime: " + maxRuntime + " < " + currentRuntime + " end typing for this line");
    }
    return doContinue;
  }

  @Override
  public void cleanup() {
    super.cleanup();
    // After this, getContent and endOfTyping would fail, so no typing callback may run afterwards.
    mContent = null;
  }
}
