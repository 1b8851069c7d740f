/*
 * Measures cut and paste on the shared edit text, one run per instance, with the run number
 * selecting a row of INSTRUCTIONS. doInBackground schedules a chain of nested DelayTasks. The
 * chain places the cursor, selects the cut range, copies it to the clipboard and deletes it, then
 * inserts the clipboard text at the target offset. Each step is bracketed by System.nanoTime()
 * readings stored in MeasurementLists, and the time from the end of each phase to the next
 * continuation is recorded as UI response time. EndTask either starts a new instance for the next
 * run, handing over the same lists so values accumulate, or posts the totals to Results and moves
 * on to Typing.
 */
package com.nornetec.gypsum.textediting.tasks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;

import com.nornetec.gypsum.textediting.R;
import com.nornetec.gypsum.textediting.results.Results;
import com.nornetec.haka.textediting.utils.Log;
import com.nornetec.gypsum.textediting.utils.MeasurementList;

/**
 * Cut and Paste.
 * 
 * Cuts a fixed range of characters from the document to the clipboard and pastes
 * it back at a fixed offset, measuring each step and the UI response time.
 * One run is made per entry in INSTRUCTIONS.
 */

public class CutAndPaste extends TaskBase {


	/**
	 * Column indexes into each INSTRUCTIONS row.
	 */
	private static final int FROM = 0;    	// Start index of the cut text
	private static final int LENGTH = 1;	// Text length in characters	
	private static final int TO = 2;		// Index where the text is pasted
	
	static final Class<CutAndPaste> CLAZZ = CutAndPaste.class;

	/**
	 * Row mRun - 1 is used for each run. Run 1 cuts 53421..55119 (53421 + 1698) and pastes at
	 * 28769, ending at 30467. Run 2 cuts 53912..55119 and pastes at 40547, ending at 41754. The
	 * document therefore needs at least 55119 characters.
	 */
	private static final int[][] INSTRUCTIONS =
		{
			{ 53421, 1698, 28769},	// First run of cut and paste
			{ 53912, 1207, 40547}	// Second run of cut and paste
		};
	
	/**
	 * Two rows, so two runs.
	 */
	static final int MAX_RUNS = INSTRUCTIONS.length;
		
	/**
	 * Holds the nanoTime at which a UI response interval started; the interval is closed in a
	 * later continuation or in EndTask.
	 */
	long mUiResponseStart = 0;
	/**
	 * 1-based run number; mRun - 1 indexes INSTRUCTIONS.
	 */
	int mRun; 

	MeasurementList mUiResponseTime;
	MeasurementList mCutCharSequence;
	MeasurementList mCutGetClipdata;
	MeasurementList mCutSetPrimaryClipdata;
	MeasurementList mCutDeleteText;
	MeasurementList mCutRepositionText;
	MeasurementList mPasteGetClipdataItem;
	MeasurementList mPasteInsertText;
	MeasurementList mPasteRepositionText;
	MeasurementList mFixTime;

	ClipboardManager mClipBoard;

	/**
	 * Starts run 1 with fresh, empty measurement lists.
	 */
	public CutAndPaste() {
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
			new MeasurementList("fixTime")
		);
	}
	
	/**
	 * Used only by EndTask to start the next run, carrying over the lists filled by earlier runs.
	 */
	private CutAndPaste(int run,
		MeasurementList uiResponseTime,
		MeasurementList cutCharSequence,
		MeasurementList cutGetClipdata,
		MeasurementList cutSetPrimaryClipdata,
		MeasurementList cutDeleteText,
		MeasurementList cutRepositionText,
		MeasurementList pasteGetClipdataItem,
		MeasurementList pasteInsertText,
		MeasurementList pasteRepositionText,
		MeasurementList fixTime
	) {
		mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.cut_paste_message));
		initialize(run, uiResponseTime, cutCharSequence, cutGetClipdata
			, cutSetPrimaryClipdata, cutDeleteText, cutRepositionText, pasteGetClipdataItem
			, pasteInsertText, pasteRepositionText, fixTime
		);
	}
	
	private final void initialize(int run, 
		MeasurementList uiResponseTime,
		MeasurementList cutCharSequence,
		MeasurementList cutGetClipdata,
		MeasurementList cutSetPrimaryClipdata,
		MeasurementList cutDeleteText,
		MeasurementList cutRepositionText,
		MeasurementList pasteGetClipdataItem,
		MeasurementList pasteInsertText,
		MeasurementList pasteRepositionText,
		MeasurementList fixTime
	) {
		Log.d(CLAZZ, "Initialize");

		mClipBoard = (android.content.ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);		
		// Clamps the run to at least 1 so the index mRun - 1 is never negative; there is no upper
		// clamp.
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
		
		// Totals so far across runs, in nanoseconds; dividing by 1000000 logs them as
		// milliseconds.
		long ts1 = mCutCharSequence.sum(false);
		long ts2 = mCutGetClipdata.sum(false);
		long ts3 = mCutSetPrimaryClipdata.sum(false);
		long ts4 = mCutDeleteText.sum(false);
		long ts5 = mCutRepositionText.sum(false);
		long tp1 = ts1 + ts2 + ts3 + ts4 + ts5;
		
		long tp2 = mPasteGetClipdataItem.sum(false);
		long tp3 = mPasteInsertText.sum(false);
		long tp4 = mPasteRepositionText.sum(false);
		long tp5 = tp2 + tp3 + tp4;		

		StringBuffer msgBuffer = new StringBuffer("Cut and paste run: ").append(run)
			.append(" of ").append(MAX_RUNS)
			.append(" (measured times ui: ").append(uiResponseTime.sum(false) / 1000000)
			.append(" cut: ").append(tp1 / 1000000)
			.append(" paste: ").append(tp5 / 1000000)
			.append(" fix: ").append(fixTime.sum(false) / 1000000).append(")");
		
		Log.d(CLAZZ, msgBuffer.toString());
	}
	

	@Override 
	void initContentView() {
	}
	

	/**
	 * Only schedules the first DelayTask and returns null at once. The measured work happens in
	 * the nested continueTask callbacks, each of which schedules the next step.
	 */
	@Override 
	protected String doInBackground(String... arg0) {		
		Log.d(CLAZZ, "Do");

		// Start of the cut range
		final int from = INSTRUCTIONS[mRun - 1][FROM];		
		// End of the cut range
		final int fromEnd = from + INSTRUCTIONS[mRun - 1][LENGTH];
		// Insertion point for the paste
		final int to = INSTRUCTIONS[mRun - 1][TO];
		// End of the pasted text
		final int toEnd = to + INSTRUCTIONS[mRun - 1][LENGTH];
		
		// Place the cursor at the start of the cut range
		setSelected(from, from);
		Log.i(CLAZZ, "Select...");
		setAndExecuteDelayTask(new DelayTask(2000) {
			void continueTask() {
				mEditText.requestFocus();
				
				Log.d(CLAZZ, "Select characters at index: " + from + " to " + fromEnd + " and cut");
				setSelected(from, fromEnd);
				Log.i(CLAZZ, "Cut...");
				setAndExecuteDelayTask(new DelayTask(1000) {
					void continueTask() {
						Editable text = mEditText.getText();

						long ts1, ts2, ts3, ts4, ts5;

						// ts1..ts6 bracket five consecutive cut steps, and each difference is
						// added to its own list below.
						ts1 = System.nanoTime();
						CharSequence cutClipboardText = text.subSequence(from, fromEnd);
						ts2 = System.nanoTime();
						ClipData mClipData = ClipData.newPlainText("autoCut", cutClipboardText);
						ts3 = System.nanoTime();
						// The clip is set before the delete, so the cut text is held by the
						// clipboard when it leaves the document.
						mClipBoard.setPrimaryClip(mClipData);
						ts4 = System.nanoTime();
						
						text.delete(from, fromEnd);
						ts5 = System.nanoTime();
						/**
						 * Set selection back to the start of the cut range
						 */
						setSelected(from, from);

						long ts6 = System.nanoTime();
						
						mCutCharSequence.add(ts2 - ts1);
						mCutGetClipdata.add(ts3 - ts2);
						mCutSetPrimaryClipdata.add(ts4 - ts3);
						mCutDeleteText.add(ts5 - ts4);
						mCutRepositionText.add(ts6 - ts5);						
						
						Log.i(CLAZZ, "Paste...");
						

						// Taken after the cut, so the next continuation's delay counts as the
						// first UI response part of this run.
						mUiResponseStart = System.nanoTime();
						// Move to second step
						setAndExecuteDelayTask(new DelayTask(-1) {
							
							void continueTask() {
								// Record the UI response time of the cut
								mUiResponseTime.add(System.nanoTime() - mUiResponseStart);
								// Reset so a stale start cannot be reused before the paste sets it
								// again.
								mUiResponseStart = 0;
								
								Log.v(CLAZZ, "UiResponseTime(partial 1): " + mUiResponseTime.sum(false) / 1000000);

								// Then continue with the pasting
								setAndExecuteDelayTask(new DelayTask(1000) {

									void continueTask() {
										long ts6 = System.nanoTime();
										// Reads the first item of the current primary clip, which
										// is the plain text set during the cut.
										ClipData.Item mItem = mClipBoard.getPrimaryClip().getItemAt(0);
										long ts7 = System.nanoTime();
										// Because both TO offsets lie before the cut range, the
										// earlier delete does not shift this insertion point.
										text.insert(to, mItem.getText());
										long ts8 = System.nanoTime();
										// Selects exactly the pasted characters, from to up to to
										// plus LENGTH.
										setSelected(to, toEnd);
										long ts9 = System.nanoTime();
										
										mPasteGetClipdataItem.add(ts7 - ts6);
										mPasteInsertText.add(ts8 - ts7);
										mPasteRepositionText.add(ts9 - ts8);
										
										// Starts the second UI response interval, closed in
										// EndTask, so the UI response list receives two entries
										// per run.
										mUiResponseStart = System.nanoTime();
										
										setAndExecuteDelayTask(new DelayTask(-1) {

											void continueTask() {
												EndTask();

											}
										});
									}
									
								});
							}
						});
					}
				});
			}
		});
		
		return null;
	}

	
	/**
	 * runOnUiThread runs the Runnable immediately on the UI thread and otherwise queues it. When
	 * queued, the reposition timings cover only the posting, not the selection change itself.
	 */
	void setSelected(final int startIndex, final int endIndex) {

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(CLAZZ, "Select text");
				mEditText.requestFocus();
				mEditText.setSelection(startIndex, endIndex);
			}
		});		
	}
	
	
	@Override 
	protected void onPreExecute() {
	}

	@Override 
	protected void onPostExecute(String myContent) {
	}
	
	/**
	 * Closes the paste UI response interval opened before the last DelayTask, then either chains
	 * or finishes.
	 */
	void EndTask() {
		mUiResponseTime.add(System.nanoTime() - mUiResponseStart);

		Log.v(CLAZZ, "UiResponseTime(partial 2): " + mUiResponseTime.sum(false) / 1000000);		
		
		mEditText.invalidate();
		
		Log.d(CLAZZ, "End run: " + mRun + " of " + MAX_RUNS);
		
		// After run 1, mRun becomes 2 (at most MAX_RUNS) and a new instance is started. After run
		// 2, it becomes 3 and the results are posted instead.
		mRun += 1;
		if (mRun <= MAX_RUNS) {
			
			setAndExecuteDelayTask(new DelayTask(1000) {
				void continueTask() {
					mActivity.nextTask(new CutAndPaste(mRun, mUiResponseTime, 
						mCutCharSequence,
						mCutGetClipdata,
						mCutSetPrimaryClipdata,
						mCutDeleteText,
						mCutRepositionText,
						mPasteGetClipdataItem,
						mPasteInsertText,
						mPasteRepositionText,
						mFixTime
					));					
				}
			});

		} else {
	
			/**
			 * Now post the results
			 */
			Log.d(CLAZZ, "End");
	
			setAndExecuteDelayTask(new DelayTask(1000) {
				void continueTask() {
					// sum() totals each list over all runs, so each result covers both
					// cut-and-paste runs.
					Results.add("cp_cut_char_sequence", 0L, mCutCharSequence.sum(), true);
					Results.add("cp_cut_get_clipdata", 0L, mCutGetClipdata.sum(), true);
					Results.add("cp_cut_set_primary_clipdata", 0L, mCutSetPrimaryClipdata.sum(), true);
					Results.add("cp_cut_delete_text", 0L, mCutDeleteText.sum(), true);
					Results.add("cp_cut_reposition_text", 0L, mCutRepositionText.sum(), true);
					Results.add("cp_paste_get_clipdata_item", 0L, mPasteGetClipdataItem.sum(), true);
					Results.add("cp_paste_insert_text", 0L, mPasteInsertText.sum(), true);
					Results.add("cp_paste_reposition_text", 0L, mPasteRepositionText.sum(), true);
					Results.add("cp_ui_response", 0L, mUiResponseTime.sum(), true);
					
					// Proceed
					mActivity.nextTask(new Typing());
				}
			});

		}
	}

	/**
	 * Drops the clipboard reference held since initialize.
	 */
	@Override
	public void cleanup() {
		super.cleanup();

		mClipBoard = null;
	}
	
}
