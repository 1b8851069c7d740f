/*
 * Holds fixed timing, loop and buffer constants for the text editing workload, plus per-run
 * settings read from the workload activity and a progress counter. Constructing a Config stores it
 * as the shared instance that getInstance returns. So getInstance gives null before the first
 * construction and the newest instance after any later one.
 */
package com.nornetec.gypsum.textediting.utils;

import com.nornetec.haka.textediting.utils.Log;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.gypsum.textediting.TextEditingWorkload;

public final class Config {

  public static final int BUFFER = 1024 * 8;
  public static final int SLEEP_TIME_LONG = 2000;
  public static final int SLEEP_TIME_SHORT = 1000;
  public static final int SLEEP_IN_LOOP = 25;
  public static final int SLEEP_BEFORE_STREAM = 150;
  public static final int SLEEP_BETWEEN_TYPING = 90;
  /**
   * Typing uses this as the milliseconds allowed per character when sizing its time budget.
   */
  public static final int TIME_FOR_ONE_CHAR = 175;
  public static final int LOAD_LOOPS = 5;
  public static final int COMPRESS_LOOPS = 5;
  public static final int DECOMPRESS_LOOPS = 5;
  public static final int SAVE_LOOPS = 5;
  public static final int PROGRESS_STEPS_MAX = 11;
  public static int EDIT_TEXT_PADDING_WIDTH = 0;

  // Config instance
  private static Config mInstance;

  //Workload activity
  private TextEditingWorkload mActivity;

  //Progress
  private int mProgress;

  public int VIEW_LAYER_TYPE;
  public boolean ENABLE_DUMP;
  public boolean SPEED_RUN;

  public Config(TextEditingWorkload activity) {
    mInstance = this;
    mActivity = activity;
    mProgress = 0;
    VIEW_LAYER_TYPE = 1;

    // Both settings are read with false as the default.
    ENABLE_DUMP = activity.getBooleanSettingOrDefault(SettingType.ENABLE_DUMP, false);
    Log.v(Config.class, "Setting: " + SettingType.ENABLE_DUMP + " value: " + ENABLE_DUMP);

    SPEED_RUN = activity.getBooleanSettingOrDefault(SettingType.SPEED_RUN, false);
    Log.v(Config.class, "Setting: " + SettingType.SPEED_RUN + " value: " + SPEED_RUN);
  }

  public static Config getInstance() {
    return mInstance;
  }

  public final TextEditingWorkload getActivity() {
    return mActivity;
  }

  public final int getProgress() {
    return mProgress;
  }

  /**
   * Only counts up; nothing here resets it except constructing a new Config.
   */
  public final void increaseProgress() {
    ++mProgress;
  }

}
