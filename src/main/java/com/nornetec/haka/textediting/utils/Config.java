/*
 * Holds the timing, loop and buffer constants of the text editing workload. It also holds a
 * per-run instance with settings read from the workload and a progress counter. Constructing a
 * Config replaces the shared instance that getInstance returns, which is null until the first
 * construction.
 */
package com.nornetec.haka.textediting.utils;

import android.view.View;

import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.haka.textediting.TextEditingWorkload;

public final class Config {

	public final static int PROGRESS_STEPS_MAX = 13;
	
	// times
	public static final int TIME_FOR_ONE_CHAR = 175; //ms
    /**
     * TypingBase waits this long minus the time the last character insert and UI update took,
     * never below zero: 30 ms taken gives a 60 ms wait.
     */
    public static final int SLEEP_BETWEEN_TYPING = 90; //ms
    public static final int SLEEP_BEFORE_STREAM = 150; //ms
	public static final int SLEEP_TIME_LONG = 2000; //ms
	public static final int SLEEP_TIME_SHORT = 1000; //ms
	public static final int SLEEP_IN_LOOP = 25; //ms

	// iterations count
	public static final int SAVE_LOOPS = 7;
	public static final int LOAD_LOOPS = 5 ;
	public static final int COMPRESS_LOOPS = 5 ;
	public static final int DECOMPRESS_LOOPS = 5 ;

	public static final int BUFFER = 4096;
	public static int EDIT_TEXT_PADDING_WIDTH = 0;

	public int VIEW_LAYER_TYPE;

	private static Config mInstance = null;

	/**
	 * Progress of the test
	 */
	private int mProgress = 0;

	/**
	 * Enable crating extra runs for speed
	 */
	public boolean SPEED_RUN;

	/**
	 * Enable dumping
	 */
	public boolean ENABLE_DUMP;

	public Config(TextEditingWorkload activity) {
		mInstance = this;
		VIEW_LAYER_TYPE = View.LAYER_TYPE_SOFTWARE;
		// Both settings default to false when the workload provides none.
		ENABLE_DUMP = activity.getBooleanSettingOrDefault(SettingType.ENABLE_DUMP, false);
		Log.v(Config.class, "Setting: " + SettingType.ENABLE_DUMP + " value: " + ENABLE_DUMP);
		SPEED_RUN = activity.getBooleanSettingOrDefault(SettingType.SPEED_RUN, false);
		Log.v(Config.class, "Setting: " + SettingType.SPEED_RUN + " value: " + SPEED_RUN);
	}

	public static Config getInstance() {
		return mInstance;
	}

	public int getProgress() {
		return mProgress;
	}

	public void increaseProgress() {
		mProgress++;
	}
}
