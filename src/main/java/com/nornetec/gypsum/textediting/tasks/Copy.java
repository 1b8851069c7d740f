/*
 * Reloads the source document with its images, then selects a fixed range of its text and copies
 * it to the system clipboard, timing each step of the copy. Loading and image insertion come from
 * ApplyImages and its parent. Once they finish, startCopyTask runs on the UI thread after a
 * two-second wait. After the copy it waits two more seconds in total, then starts a Decompress
 * task writing into a zip_out_ directory under the app's external files, unless the task was
 * cancelled.
 */
package com.nornetec.gypsum.textediting.tasks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.nornetec.gypsum.textediting.R;
import com.nornetec.gypsum.textediting.results.Results;
import com.nornetec.haka.textediting.utils.Log;

import java.io.File;

public class Copy extends ApplyImages
{

	// select a document area and copy it to the clipboard
	static final int COPY_START_POSITION = 0;
	/**
	 * The end offset must not exceed the loaded text length, or setSelection and subSequence
	 * throw.
	 */
	static final int COPY_END_POSITION = 103143;

	// scroll position before copying
	static final int SCROLL_AMOUNT = 0;
	static final Class<Copy> CLAZZ = Copy.class;

	public Copy()
	{
		mActivity.updateProgressIndicator(mActivity.getResources().getString(
				R.string.copy_message));
	}

	@Override
	protected String doInBackground(String... params)
	{
		// param1: file to open, param2: comparison string, param3: comparison
		// string for apply images
		return super.doInBackground("" + mActivity.mSourceDocumentLocation, "load_first",
				"load_first_img");
	}

	@Override
	protected void onPostExecute(String myContent)
	{
		// The parent's post-load handling runs before the copy is scheduled.
		super.onPostExecute(myContent);

		startCopyTask();
	}

	void startCopyTask()
	{
		Log.d(CLAZZ, "Do");
		Log.v(CLAZZ, "Wait: 2000");

		// The two-second delay runs on the scroll view's handler, so the copy happens on the UI
		// thread.
		mScroll.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				// A cancelled task skips the copy and does not start any next task.
				if (!isCancelled())
				{

					try
					{
						Log.d(CLAZZ, "Scroll");
						mScroll.smoothScrollTo(0, Copy.SCROLL_AMOUNT);
						Log.i(CLAZZ, "Paste to clipboard");
						mEditText.requestFocus();

						long selectTextStartTime = System.nanoTime();

						mEditText.setSelection(COPY_START_POSITION, COPY_END_POSITION);

						long selectTextEndTime = System.nanoTime();

						// The copied text is read from the editor's content using the same
						// offsets, not taken from the selection.
						CharSequence subchars = mEditText.getText().subSequence(
								COPY_START_POSITION, COPY_END_POSITION);

						long copyTextEndTime = System.nanoTime();


						// autoCopy is only the clip's label; the text itself is the second
						// argument.
						ClipData cd = ClipData.newPlainText("autoCopy", subchars);

						long createClipDataEndTime = System.nanoTime();

						ClipboardManager cbm = (ClipboardManager) mActivity
								.getSystemService(Context.CLIPBOARD_SERVICE);


						long getClipboardManEndTime = System.nanoTime();

						cbm.setPrimaryClip(cd);

						long setPrimaryClipEndTime = System.nanoTime();
						// Records five back-to-back intervals: select, extract, build the clip,
						// look up the clipboard service and set the clip.
						Results.add("copy_select_text", selectTextStartTime, selectTextEndTime,true);
						Results.add("copy_copy_text",selectTextEndTime, copyTextEndTime,true);
						Results.add("copy_create_clipdata", copyTextEndTime,createClipDataEndTime,true);
						Results.add("copy_get_clipboard",createClipDataEndTime, getClipboardManEndTime, true);
						Results.add("copy_set_primary_clipdata", getClipboardManEndTime, setPrimaryClipEndTime,true);

						// A one-second DelayTask is followed by another one-second post before the
						// chain moves on.
						setAndExecuteDelayTask(new DelayTask(1000)
						{
							@Override
							void continueTask()
							{
								Log.d(CLAZZ, "End");
								Log.v(CLAZZ, "Wait: 1000");
								mEditText.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										if (!isCancelled())
										{

											File fileOut = new File(
													mActivity.getExternalFilesDir(null),
                                                    "zip_out_");
											// Continues by unpacking destination_document.zip into
											// zip_out_, with its results named using the _second
											// suffix.
											mActivity.nextTask(new Decompress(
                                                    "destination_document.zip", fileOut,
                                                    "_second"));
										}
										else
										{
											// Cancellation at this point is reported as a workload
											// failure.
											Log.workloadFailed(CLAZZ, "Canceled", null);
										}

									}
								}, 1000);
							}
						});

					}
					catch (Exception e)
					{
						// Any exception during the copy is reported here, and the chain to
						// Decompress is never started.
						Log.workloadFailed(CLAZZ, "Exception", e);
					}

				}
			}
		}, 2000);

	}
}
