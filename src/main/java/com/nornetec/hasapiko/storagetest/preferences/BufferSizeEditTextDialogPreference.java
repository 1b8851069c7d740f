/*
 * Dialog preference that edits two buffer sizes, sequential and random, stored as strings in the
 * default shared preferences. onBindDialogView fills both fields from the stored values or
 * resource defaults, and onDialogClosed must come after it because it reads those same fields. On
 * confirmation, both values are accepted only if each parses as an integer, is a power of two and
 * is below both stored file sizes. Otherwise an alert offers to reset both to their defaults.
 */
package com.nornetec.hasapiko.storagetest.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.nornetec.hasapiko.R;

public class BufferSizeEditTextDialogPreference extends DialogPreference
{
	SharedPreferences SP;
	Context mycontext; 
	EditText sequentialBufferSize;
	EditText randomBufferSize;

	// constructor
	public BufferSizeEditTextDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setPersistent(true);
		setDialogLayoutResource(R.layout.buffersize_preference_layout);
		SP = PreferenceManager.getDefaultSharedPreferences(context);
		mycontext = context; 
	
	}

	@Override
	protected void onBindDialogView(View view)

	{
		Log.d("DBG", "Hello pref");

		// These fields are set here and read in onDialogClosed, so they stay null until the dialog
		// has been bound once.
		sequentialBufferSize = (EditText) view.findViewById(R.id.sequentialBufferSize);
		randomBufferSize = (EditText) view.findViewById(R.id.randomBufferSize);
		
		
		Log.d("DBG","Hello pref "+
				SP.getString("sequential_buffer_size", mycontext.getResources().getString(R.string.default_buffer_size_sequential)));
		
		sequentialBufferSize.setText(SP.getString("sequential_buffer_size", mycontext.getResources().getString(R.string.default_buffer_size_sequential)));
		randomBufferSize.setText(SP.getString("random_buffer_size", mycontext.getResources().getString(R.string.default_buffer_size_random)));
		
		super.onBindDialogView(view);

	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult)
		{
			String valueSequential = sequentialBufferSize.getText().toString();
			String valueRandom = randomBufferSize.getText().toString();
			
			
			boolean isGoodValue = false; 
			try
			{
				// All parses sit inside the try, so a non-numeric buffer or file size string ends
				// as a rejection rather than an escaping exception. For example, 4096 passes the
				// power-of-two test while 3000 fails it.
				isGoodValue = isPowerOf2(Integer.parseInt(valueSequential)) && isPowerOf2(Integer.parseInt(valueRandom)); 
				isGoodValue = isGoodValue && isSmallerThanFileSize(Integer.parseInt(valueSequential)) && isSmallerThanFileSize(Integer.parseInt(valueRandom));
			}
			catch (NumberFormatException e)
			{
				// Empty or non-numeric input is treated as a wrong choice
				isGoodValue = false;
			}
			
			if (isGoodValue)
			{
				// Each value goes through the change listener separately, so one can be saved
				// while the other is vetoed.
				if (callChangeListener(valueSequential ))
				{
					this.setTextSequential(valueSequential);
					
				}
				
				if (callChangeListener(valueRandom ))
				{
					this.setTextRandom(valueRandom);
				
				}
				// The parent's onDialogClosed is reached only on the valid path.
				super.onDialogClosed(positiveResult);
			}
			else
			{
				// The entered values are discarded here; the alert's button writes both defaults,
				// again only where the change listener agrees.
				new AlertDialog.Builder(mycontext)
		        .setTitle(mycontext.getResources().getString(R.string.settings_text_wrong_buffer_size_choice))
		        .setMessage(mycontext.getResources().getString(R.string.settings_text_wrong_buffer_size_choice_msg))
		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int id)
		            {	
		            	// Reset both buffer sizes to their defaults
		            	if (callChangeListener(mycontext.getResources().getString(R.string.default_buffer_size_sequential)))
						{	
							setTextSequential(mycontext.getResources().getString(R.string.default_buffer_size_sequential));
						}
		            	if (callChangeListener(mycontext.getResources().getString(R.string.default_buffer_size_random)))
						{	
							setTextRandom(mycontext.getResources().getString(R.string.default_buffer_size_random));
						}		            	
		            	
		            }
		         })
		         .setIcon(android.R.drawable.ic_dialog_alert)
		         .show();
			}
		}
	}

	private boolean isSmallerThanFileSize(int bufferSize)
	{
		String valueRead = SP.getString(mycontext.getResources().getString(R.string.setting_name_read_file_size), mycontext.getResources().getString(R.string.default_file_size_read));
		String valueWrite = SP.getString(mycontext.getResources().getString(R.string.setting_name_write_file_size), mycontext.getResources().getString(R.string.default_file_size_write));
		
		// Both comparisons are strict, so a buffer equal to either file size is rejected; e.g.
		// buffer 1024 with a read size of 1024 returns false.
		if (bufferSize < Integer.parseInt(valueRead) && bufferSize < Integer.parseInt(valueWrite))
		{
			return true; 
		}
		return false;
	}


	// Save a string into SharedPreferences
	public void setTextSequential(String text)
	{
		// commit writes synchronously, under the same literal key that onBindDialogView reads
		// back.
		SharedPreferences.Editor editor = SP.edit();
		editor.putString("sequential_buffer_size", text);
		editor.commit();
	}
	
	public void setTextRandom(String text)
	{
		SharedPreferences.Editor editor = SP.edit();
		editor.putString("random_buffer_size", text);
		editor.commit();
	}

	private boolean isPowerOf2(int x)
	{
		// x & (x - 1) clears the lowest set bit, leaving zero only when one bit is set: 8 gives
		// 1000 & 0111 = 0, while 12 gives 1100 & 1011 = 1000. Zero and negatives are rejected
		// first, since 0 & -1 is also 0.
		if (x > 0)
		{
			return ((x & (x - 1)) == 0);
		}
		return false;
	}
}
