/*
 * Settings screen that hosts a preference fragment built from R.xml.preferences. The fragment
 * fills the target partition list with the paths PartitionFinderUtils reports: internal storage
 * first, then physical external and emulated external storage when present. Each label is also its
 * stored value. If the saved value is not among them, the internal path is selected.
 */
package com.nornetec.hasapiko.storagetest.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.nornetec.hasapiko.R;
import com.nornetec.hasapiko.storagetest.PartitionFinderUtils;
import com.nornetec.hasapiko.storagetest.exceptions.EmulatedExternalStorageNotFoundException;
import com.nornetec.hasapiko.storagetest.exceptions.ExternalStorageNotReadableException;
import com.nornetec.hasapiko.storagetest.exceptions.ExternalStorageNotWritableException;

import java.util.ArrayList;
import java.util.List;

public class StoragePreferencesActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Replacing android.R.id.content makes the fragment the whole content view, with no layout
		// file.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
	}

	@SuppressWarnings("deprecation")
	public static class PrefsFragment extends PreferenceFragment
	{

		@Override
		public void onCreate(Bundle bundle)
		{
			super.onCreate(bundle);

			addPreferencesFromResource(R.xml.preferences);

			ListPreference target_partition_preference = (ListPreference) findPreference("target_partition_preference");

			PartitionFinderUtils partitionFinder = new PartitionFinderUtils(getActivity());
			List<String> allPartitions = new ArrayList<String>();

			List<String> storagePaths = new ArrayList<String>();

			// Added unconditionally, so index 0 always holds the internal path, which the fallback
			// below relies on.
			storagePaths.add(partitionFinder.getInternalStoragePath());

			String path;

			if (partitionFinder.hasExternalPhysicalPartition())
			{
				try
				{
					// false pairs with the physical check above and true with the emulated one
					// below. A thrown exception is only logged, and that path is left out of the
					// list.
					path = partitionFinder.getExternalStoragePath(false);
					storagePaths.add(path);
				}
				catch (EmulatedExternalStorageNotFoundException e)
				{
					Log.e("DBG", "Error while getting internal storage directory", e);
				}
				catch (ExternalStorageNotReadableException e)
				{
					Log.e("DBG", "Error while getting internal storage directory", e);
				}
				catch (ExternalStorageNotWritableException e)
				{
					Log.e("DBG", "Error while getting internal storage directory", e);
				}
			}
			else
			{
				Log.d("DBG", "No external physical partition");
			}

			if (partitionFinder.hasExternalEmulatedPartition())
			{
				try
				{
					path = partitionFinder.getExternalStoragePath(true);
					storagePaths.add(path);
				}
				catch (EmulatedExternalStorageNotFoundException e)
				{
					Log.e("DBG", "Error while getting external storage directory", e);
				}
				catch (ExternalStorageNotReadableException e)
				{
					Log.e("DBG", "Error while getting external storage directory", e);
				}
				catch (ExternalStorageNotWritableException e)
				{
					Log.e("DBG", "Error while getting external storage directory", e);
				}
			}else{
				Log.d("DBG", "No external emulated partition");
			}

			// The same array serves as both entries and entry values, so the stored preference is
			// the full path string itself.
			CharSequence[] values = storagePaths.toArray(new CharSequence[storagePaths.size()]);

			//-----Set up values---------
			target_partition_preference.setEntries(values);
			//----Set up entry values-------
			target_partition_preference.setEntryValues(values);

			// Falls back to internal storage only when no saved value matches a listed path.
			if (target_partition_preference.findIndexOfValue(target_partition_preference.getValue()) < 0)
			{
				// Selects the internal path, e.g. when a previously chosen external path is no
				// longer listed or nothing has been saved yet.
				target_partition_preference.setValueIndex(0);
			}
		}
	}
}
