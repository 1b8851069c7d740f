/*
 * Common base for the workload's steps, each an AsyncTask driven by the activity. The constructor
 * stores the activity, lets the subclass set up the screen through initContentView, and then binds
 * the shared editor and scroll view that subclasses read. A step usually ends by passing a
 * DelayTask to setAndExecuteDelayTask, which sleeps in the background and then calls continueTask
 * on the UI thread; interrupt cancels that pending delay. workloadFailed forwards failures from
 * any thread to the activity on its UI thread.
 */
package com.nornetec.haka.textediting.tasks;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Display;
import android.view.View;
import android.widget.ScrollView;

import com.nornetec.haka.textediting.R;
import com.nornetec.haka.textediting.TextEditingWorkload;
import com.nornetec.haka.textediting.ui.TimedEditText;
import com.nornetec.haka.textediting.utils.Config;
import com.nornetec.haka.textediting.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;

public abstract class TaskBase extends AsyncTask<String, Void, String> {

	private static final Class<TaskBase> CLAZZ = TaskBase.class;
	TextEditingWorkload mActivity;
	TimedEditText mEditText;
	ScrollView mScroll;
	private DelayTask mDelayTask;
	
	/**
	 * Drops the activity and view references and cleans any pending delay task; after this,
	 * workloadFailed does nothing.
	 */
	public void cleanup() {
		mActivity = null;
		mEditText = null;
		mScroll = null;
		if (mDelayTask != null) {
			mDelayTask.cleanup();
		}
		mDelayTask = null;
	}
	
	abstract class DelayTask extends AsyncTask<String, Void, String> {
		private final Class<DelayTask> CLAZZ_DELAY_TASK = DelayTask.class;
		/**
		 * Defaults to two seconds. A positive value sleeps that many milliseconds, -1 skips
		 * silently, and any other value up to zero skips with a "No delay" log.
		 */
		private int mDelayTime = 2000;

		public DelayTask() {
			super();
		}

		public DelayTask(int delayTime) {
			super();
			mDelayTime = delayTime;
		}


		@Override
		protected String doInBackground(String... params) {
			if (mDelayTime > 0) {
				try {
					// Waits shorter than 100 ms are not logged.
					if (mDelayTime > 99) {
						Log.v(CLAZZ_DELAY_TASK, "Wait: " + mDelayTime);
					}
					Thread.sleep(mDelayTime);
				} catch (InterruptedException e) {
					Log.e(CLAZZ, "Sleep interrupted", e);
					workloadFailed("Sleep interrupted");
				}
			}
			else if (mDelayTime != -1) {
				Log.v(CLAZZ_DELAY_TASK, "No delay");
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled()) {
				continueTask();
			} else {
				Log.e(CLAZZ, "Canceled", null);
				workloadFailed("Canceled");
			}
		}

		abstract void continueTask();
		
		public void cleanup() {

		}
	}

	public TaskBase(TextEditingWorkload activity) {
		mActivity = activity;
		// initContentView runs from the superclass constructor, before subclass field
		// initialisers, so an override cannot rely on its own fields yet.
		initContentView();
		initLinkFields();
		Log.v(CLAZZ, "Created: " + getClass().toString());
	}

	void initContentView() {
		mActivity.setLayout();
		mActivity.initializeProgressIndicator(mActivity.progress_indicator_layout, mActivity.getString(R.string.haka_textedit_progress_title), Config.PROGRESS_STEPS_MAX);
		mActivity.progress_indicator_layout.invalidate();
	}

	void initLinkFields() {
		mEditText = (TimedEditText) mActivity.findViewById(R.id.haka_te_plain_edit_text);
		// A null key listener stops keyboard editing of the shared editor.
		mEditText.setKeyListener(null);
		// Stores horizontal padding plus 2 globally for getScreenWidth: left and right padding of
		// 16 each gives 34.
		Config.EDIT_TEXT_PADDING_WIDTH = mEditText.getPaddingLeft() + mEditText.getPaddingRight() + 2;

		mScroll = (ScrollView) mActivity.findViewById(R.id.edit_text_scroll);
		mScroll.setSmoothScrollingEnabled(true);
		switch (Config.getInstance().VIEW_LAYER_TYPE) {
		case View.LAYER_TYPE_NONE:
			mScroll.setLayerType(View.LAYER_TYPE_NONE, null);
			break;
		case View.LAYER_TYPE_SOFTWARE:
			mScroll.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			break;
		case View.LAYER_TYPE_HARDWARE:
			mScroll.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			break;
		// 3 is accepted without changing the layer type and without the warning logged for other
		// unknown values.
		case 3:
			// known value, layer type is left unchanged
			break;
		default:
			Log.w(CLAZZ, "No layer type defined for value: " + Config.getInstance().VIEW_LAYER_TYPE);
			break;
		}
		Log.v(CLAZZ, "mScroll HW: " + mScroll.isHardwareAccelerated() + " LayerType: " + mScroll.getLayerType());
	}

	@Override
	protected abstract void onPreExecute();

	@Override
	protected abstract String doInBackground(String... params);
	
	@Override
	protected abstract void onPostExecute(String result);

	/**
	 * Cancels only the pending delay task, and only when mayInterruptIfRunning is true; this task
	 * itself is not cancelled.
	 */
	public void interrupt(boolean mayInterruptIfRunning) {
		if (mayInterruptIfRunning) {
			if (mDelayTask != null) {
				mDelayTask.cancel(true);
			}
		}
	}

	protected void setAndExecuteDelayTask(DelayTask delayTask) {
		// The previous delay task is cleaned before being replaced, not cancelled.
		if (mDelayTask != null) {
			mDelayTask.cleanup();
		}
		mDelayTask = delayTask;
		mDelayTask.execute();
	}

	protected Drawable getDrawable(int fileNumber, int width) {
		File image = convertFileNumberToResID(fileNumber);
		if (image == null) {
			Log.e(CLAZZ, "File not found", new FileNotFoundException());
			return null;
		}
		Drawable mDrawable = new BitmapDrawable(mActivity.getResources(), image.getPath());
		int intrinsicWidth = mDrawable.getIntrinsicWidth();
		// Scales to the requested width and keeps the aspect ratio using integer division: an
		// 800x600 image at width 400 gets bounds 400x300.
		mDrawable.setBounds(0, 0, width, (mDrawable.getIntrinsicHeight() * width) / intrinsicWidth);
		return mDrawable;
	}

	private File convertFileNumberToResID(int fileNumber) {
		// Image numbers are one-based, so 1 to 5 map to mImageLocations[0] to [4]. Any other
		// number fails the workload and yields null, which getDrawable logs as file not found.
		switch (fileNumber) {
		case 1:
			return mActivity.mImageLocations[0];
		case 2:
			return mActivity.mImageLocations[1];
		case 3:
			return mActivity.mImageLocations[2];
		case 4:
			return mActivity.mImageLocations[3];
		case 5:
			return mActivity.mImageLocations[4];
		default:
			try {
				throw new Exception("no mapping for image resource: " + fileNumber);
			} catch (Exception e) {
				Log.e(CLAZZ, "Unrecognized file", e);
				workloadFailed("Unrecognized file");
			}
		}
		return null;
	}

	protected void workloadFailed(final String message) {
		if (mActivity != null) {
			// Posted to the UI thread so that it can be called from doInBackground.
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mActivity.workloadFailed(message);
				}
			});
		}
	}

	static protected int getScreenWidth(Activity activity) {
		Display mDisplay = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		mDisplay.getSize(size);
		// Gives the usable editor width: a 1080-pixel display with a padding width of 34 gives
		// 1046.
		return size.x - Config.EDIT_TEXT_PADDING_WIDTH;
	}
}
