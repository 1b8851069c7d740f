/*
 * Opens the storage settings screen, enters values through its dialog preferences and checks their
 * effect on the task list parsed for the next run. enter() clicks a preference, fills its two text
 * fields and confirms. The task list is then parsed from the raw task settings with the activity's
 * context, which takes in the stored values. The tests cover chosen sizes, cleared file sizes that
 * fall back to defaults, and a buffer size that is not a power of two and is refused with an
 * alert.
 */
package com.nornetec.hasapiko.storagetest.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.nornetec.hasapiko.R;
import com.nornetec.hasapiko.storagetest.settings.parser.SettingsUtils;
import com.nornetec.hasapiko.storagetest.settings.parser.TaskInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import com.nornetec.AppTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The storage settings screen: sizes entered there reach the next run's task list. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class StoragePreferencesTest {
	/**
	 * Both fields are set anew before each test.
	 */
	private StoragePreferencesActivity activity;
	private PreferenceFragment fragment;

	@Before
	public void openScreen() {
		activity = Robolectric.setupActivity(StoragePreferencesActivity.class);
		// Runs the pending fragment transaction, so the preference fragment is attached before it
		// is looked up.
		activity.getFragmentManager().executePendingTransactions();
		// The fragment sits in the activity's content view.
		fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Opens the preference's dialog, types the values and presses OK. */
	private void enter(String key, int field1, String value1, int field2, String value2) {
		DialogPreference preference = (DialogPreference) fragment.findPreference(key);
		// Clicking the preference opens its dialog.
		preference.performClick(fragment.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) preference.getDialog();
		((EditText) dialog.findViewById(field1)).setText(value1);
		((EditText) dialog.findViewById(field2)).setText(value2);
		// Pressing OK has the preference take in the typed values.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs any work the dialog posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sizesEnteredAreUsedByTheNextRun() {
		// Read file size 512 KB and write file size 256 KB.
		enter("file_size_preference", R.id.readFileSize, "512", R.id.writeFileSize, "256");
		// Sequential buffer 128 KB and random buffer 8 KB.
		enter("buffer_size_preference", R.id.sequentialBufferSize, "128", R.id.randomBufferSize, "8");

		for (TaskInfo task : SettingsUtils.parseTaskSettings(
				activity.getResources().openRawResource(R.raw.task_settings), false, activity)) {
			// Read tasks take the read file size, and WriteNative tasks take the write file size.
			if (task.getTaskName().equals("Read")) {
				assertEquals(512, task.getFileSizeKB());
			} else if (task.getTaskName().equals("WriteNative")) {
				assertEquals(256, task.getFileSizeKB());
			}
			// ReadDatabase tasks are skipped here, so their block size is not checked; Random
			// tasks must take 8 and all others 128.
			if (!task.getTaskName().equals("ReadDatabase")) {
				assertEquals(task.getTaskMode().equals("Random") ? 8 : 128, task.getBlockSizeKB());
			}
		}
	}

	@Test
	public void clearedFileSizesFallBackToTheDefaults() {
		// Empty fields clear both file sizes.
		enter("file_size_preference", R.id.readFileSize, "", R.id.writeFileSize, "");

		for (TaskInfo task : SettingsUtils.parseTaskSettings(
				activity.getResources().openRawResource(R.raw.task_settings), false, activity)) {
			if (task.getTaskName().equals("Read") || task.getTaskName().equals("WriteNative")) {
				// Both task kinds return to 16384 KB.
				assertEquals(16384, task.getFileSizeKB());
			}
		}
	}

	@Test
	public void refusesABufferSizeThatIsNoPowerOfTwo() {
		// 96 lies between 64 and 128, so it is not a power of two.
		enter("buffer_size_preference", R.id.sequentialBufferSize, "96", R.id.randomBufferSize, "8");

		// Nothing is stored for the sequential buffer size, and the latest dialog's title is the
		// wrong-size message.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("sequential_buffer_size"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()
				.equals(activity.getString(R.string.settings_text_wrong_buffer_size_choice)));
	}
}
