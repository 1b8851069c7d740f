/*
 * Dialog preference that edits the read and write file sizes and shows the free space of the
 * selected partition. onBindDialogView loads both sizes from shared preferences or resource
 * defaults, wires two buttons that put the defaults into the fields, and asks PartitionFinderUtils
 * for the free space of the stored partition. On confirmation, each value is saved as entered,
 * with no numeric check, if the change listener accepts it.
 */
package com.nornetec.hasapiko.storagetest.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nornetec.hasapiko.R;
import com.nornetec.hasapiko.storagetest.PartitionFinderUtils;

public class FileSizeEditTextDialogPreference extends DialogPreference
{
	SharedPreferences SP;
	Context mycontext; 
	EditText readFileSize;
	EditText writeFileSize;

	PartitionFinderUtils partitionFinder;
	String freeSpacePartition;
	TextView freeSpaceTV;

	Button defaultReadButton;
	Button defaultWriteButton;

	// constructor
	public FileSizeEditTextDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setPersistent(true);
		setDialogLayoutResource(R.layout.filesize_preference_layout);
		SP = PreferenceManager.getDefaultSharedPreferences(context);
		partitionFinder = new PartitionFinderUtils(context);
		mycontext = context; 

	}

	@Override
	protected void onBindDialogView(View view)

	{
		Log.d("DBG", "Hello pref");

		readFileSize = (EditText) view.findViewById(R.id.readFileSize);
		writeFileSize = (EditText) view.findViewById(R.id.writeFileSize);
		
		defaultReadButton = (Button) view.findViewById(R.id.defaultReadButton);
		defaultWriteButton = (Button) view.findViewById(R.id.defaultWriteButton);

		freeSpaceTV = (TextView) view.findViewById(R.id.freeSpaceTV);

		defaultReadButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Only the text field changes; nothing is saved until the dialog is confirmed.
				readFileSize.setText(mycontext.getResources().getString(R.string.default_file_size_read));
			}
		});

		defaultWriteButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				writeFileSize.setText(mycontext.getResources().getString(R.string.default_file_size_write));
			}
		});

		readFileSize.setText(SP.getString(mycontext.getResources().getString(R.string.setting_name_read_file_size), mycontext.getResources().getString(R.string.default_file_size_read)));
		writeFileSize.setText(SP.getString(mycontext.getResources().getString(R.string.setting_name_write_file_size), mycontext.getResources().getString(R.string.default_file_size_write)));

		// With no partition saved, the string NA is passed to findFreeSpace.
		String partition = SP.getString(mycontext.getResources().getString(R.string.setting_name_partition), "NA");

		long freeSpace = partitionFinder.findFreeSpace(partition);

		// Two integer divisions by 1024 truncate, so 3,000,000 becomes 2929 and then 2, shown as 2
		// MB.
		freeSpace = freeSpace / 1024 / 1024;

		Log.d("DBG", "Free space for " + partition + " " + freeSpace);

		freeSpaceTV.setText("Free space: " + String.valueOf(freeSpace) + " MB");
		super.onBindDialogView(view);

	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// The parent is notified first, before the values are read and saved; a cancelled dialog
		// saves nothing.
		super.onDialogClosed(positiveResult);

		if (positiveResult)
		{
			String value1 = readFileSize.getText().toString();
			String value2 = writeFileSize.getText().toString();

			// Each value is offered to the listener on its own, so either can be kept without the
			// other.
			if (callChangeListener(value1))
			{
				this.setTextRead(value1);
			}

			if (callChangeListener(value2))
			{
				this.setTextWrite(value2);
			}

		}
	}

	// Save a string into SharedPreferences
	public void setTextRead(String text)
	{
		SharedPreferences.Editor editor = SP.edit();
		editor.putString("read_file_size", text);
		editor.commit();

	}

	public void setTextWrite(String text)
	{
		SharedPreferences.Editor editor = SP.edit();
		editor.putString("write_file_size", text);
		editor.commit();
	}

}
