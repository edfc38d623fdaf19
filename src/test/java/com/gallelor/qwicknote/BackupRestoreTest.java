/*
 * Tests backup to a text file and restore from one, driven through the settings screen's
 * backup/restore dialog. The first test saves a note and an extra folder and writes a backup. It
 * then opens settings from the main screen's left menu and chooses restore. Finally it answers the
 * main screen's pending pick-file request, first with a file address and then with a content
 * address served by Picker. The second test backs up through the same dialog and reads the file
 * back. The others check that restored reminders keep their repeat kind and that a failed restore
 * logs one line.
 */
package com.gallelor.qwicknote;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.widget.RadioGroup;

import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.model.SideMenuFolder;
import com.gallelor.qwicknote.utils.Logger;
import com.gallelor.qwicknote.utils.OSUtils;
import com.gallelor.qwicknote.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.gallelor.qwicknote.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Restore from a backup text file and backup to one, through the settings' backup/restore choice. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	/**
	 * Base creation time. Each note adds its own millisecond offset, so every note's creation time
	 * differs except where a test wants two to match.
	 */
	private static final long T = 1600000000000L;
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Each backup lands in this file, which the tests read right after backing up. Picker hands
	 * out the same path.
	 */
	private final File backup = new File(Environment.getExternalStorageDirectory(), "qwicknote/qwicknotebackup.txt");

	@Before
	public void reset() {
		// Statics are reset and the user state is set before the preferences are read out, so App
		// starts from this test's values.
		resetStatics();
		returningUser();
		App.get().readOutPreferences();
	}

	@Test
	public void restoreFromSettingsMergesByCreationTimeAndAddsFolders() {
		// This saved note has the same creation time as the first backup entry, so the restore
		// must treat the two as one note and not add it twice.
		save("Home", note("Home", "Kept", T));
		// "My Ideas" already exists, so the restored "Ideas" folder has to be appended after it as
		// a separate name.
		NoteEntry.saveNewFolderToPrefs("My Ideas", ctx);
		OSUtils.backupTxtToSDCard(new ArrayList<NoteEntry>(Arrays.asList(note("Home", "Kept", T),
				note("Home", "New home note", T + 5000), note("Ideas", "An idea", T + 6000))), ctx);

		ActivityController<RollNoteActivity> main = startMain(launchIntent(), 2000);
		// Item 5 of the left menu opens settings, as the next assertion checks.
		clickLeft(main.get(), 5);
		Intent settings = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
		// The main screen is paused while settings runs and resumed afterwards, since it acts on
		// the restore choice only when it resumes.
		main.pause();
		Activity prefs = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
		// Choice 1 is restore. Choosing it finishes the settings screen.
		chooseInBackupRestore(prefs, 1);
		assertTrue(prefs.isFinishing());

		main.resume();
		idle(500);
		// On resume the main screen asks for a file with RESULT_RESTORE_FILE_PICKED. The test
		// answers that request itself.
		ShadowActivity.IntentForResult pick = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(RollNoteActivity.RESULT_RESTORE_FILE_PICKED, pick.requestCode);
		shadowOf(main.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
		idle(1000);

		// The Home list shows newest first: T + 5000 comes before T. "Kept" appears once, so notes
		// are merged by creation time, and the Ideas note goes to its own folder.
		assertEquals(Arrays.asList("New home note", "Kept"), texts(main.get()));
		assertTrue(main.get().getRightMenuItemsList().contains(new SideMenuFolder("Ideas")));
		// Folder names are stored in the order they were added, each followed by the separator.
		assertEquals("Home;gsd;My Ideas;gsd;Ideas;gsd;", PreferenceUtils.getFoldersPreference(ctx));
		assertEquals("An idea", NoteEntry.getSavedNoteEntries("Ideas").get(0).getItemText());

		// A picker's content address is read through the file it names.
		OSUtils.backupTxtToSDCard(new ArrayList<NoteEntry>(Arrays.asList(note("Home", "Picked", T + 7000))), ctx);
		// The authority "picker" must match the host of the content address given below, or that
		// address would not reach this provider.
		Robolectric.buildContentProvider(Picker.class).create("picker");
		shadowOf(main.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/1")));
		idle(1000);
		// The second backup holds only "Picked". The restore adds it on top and keeps the notes
		// already restored, so restoring merges rather than replaces.
		assertEquals(Arrays.asList("Picked", "New home note", "Kept"), texts(main.get()));
	}

	@Test
	public void backupFromSettingsHoldsEveryNoteAndRestoresThem() throws Exception {
		NoteEntry.saveNewFolderToPrefs("Work", ctx);
		// The multi-line text checks that line breaks survive backup and restore inside a single
		// note.
		NoteEntry list = note("Home", "Shopping:\nmilk\nbread", T);
		list.setImportant(true);
		NoteEntry call = note("Work", "Call Bob", T + 1000);
		call.setCompleted(true);
		save("Home", list);
		save("Work", call);

		Activity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		chooseInBackupRestore(prefs, -1); // OK with nothing chosen neither restores nor leaves
		// Besides staying open, the screen leaves the static itemsHaveBeenRestored flag false.
		assertFalse(prefs.isFinishing() || RollNoteActivity.itemsHaveBeenRestored);
		// Choice 0 backs up at once, so the file can be read right after.
		chooseInBackupRestore(prefs, 0);
		String text = new String(Files.readAllBytes(backup.toPath()), "UTF-8");
		assertTrue(text.contains("Shopping:\nmilk\nbread"));
		assertTrue(text.contains("Call Bob"));
		assertTrue(OSUtils.getEntriesAsTxt(ctx, backup.getPath()).contains("Shopping:\nmilk\nbread"));

		List<NoteEntry> back = OSUtils.restoreTxtToSDCard(ctx, backup.getPath());
		assertEquals(2, back.size());
		// The order of the restored list is not relied on here, so each note is picked out by its
		// creation time.
		NoteEntry first = back.get(0).getCreationTimeMillis() == T ? back.get(0) : back.get(1);
		NoteEntry second = first == back.get(0) ? back.get(1) : back.get(0);
		assertEquals("Shopping:\nmilk\nbread", first.getItemText());
		assertEquals("Home", first.getFolderName());
		assertTrue(first.isImportant());
		assertEquals("Call Bob", second.getItemText());
		assertEquals("Work", second.getFolderName());
		assertEquals(T + 1000, second.getCreationTimeMillis());
		assertTrue(second.isCompleted());
	}

	@Test
	public void restoredRemindersKeepTheirKind() {
		// Four reminder kinds. The one-off has only an alarm time, with repeat mode 0. Daily,
		// weekly and monthly set an hour-minute string and modes 1, 2 and 3, and weekly and
		// monthly also set a weekday or month day.
		NoteEntry once = note("Home", "once", T), daily = note("Home", "daily", T + 1),
				weekly = note("Home", "weekly", T + 2), monthly = note("Home", "monthly", T + 3);
		once.setAlarmTimeInMillis(T + 99);
		daily.setHourMin("8;30;0");
		daily.setRepeatMode(1);
		weekly.setHourMin("8;30;0");
		weekly.setWeekDay("3");
		weekly.setRepeatMode(2);
		monthly.setHourMin("8;30;0");
		monthly.setMonthDay("15");
		monthly.setRepeatMode(3);
		OSUtils.backupTxtToSDCard(new ArrayList<NoteEntry>(Arrays.asList(once, daily, weekly, monthly)), ctx);
		List<NoteEntry> back = OSUtils.restoreTxtToSDCard(ctx, backup.getPath());
		// Reading by index relies on the restore keeping the backup's order.
		assertEquals(0, back.get(0).getRepeatMode());
		assertEquals(T + 99, back.get(0).getAlarmTimeInMillis());
		// A one-off reminder comes back with its exact alarm time and no hour-minute string.
		assertNull(back.get(0).getHourMin());
		assertEquals(1, back.get(1).getRepeatMode());
		assertEquals(2, back.get(2).getRepeatMode());
		assertEquals("3", back.get(2).getWeekDay());
		assertEquals(3, back.get(3).getRepeatMode());
		assertEquals("15", back.get(3).getMonthDay());
		// The monthly reminder gets an alarm time above zero after restore, although none was set
		// on it before backup.
		assertTrue(back.get(3).getAlarmTimeInMillis() > 0);
	}

	@Test
	public void restoreOfAMissingFileLogsItsErrorOnce() throws Exception {
		// Logging to the SD card is on only during this call, so nothing else adds to the log file
		// before it is read.
		App.get().logToSD = true;
		OSUtils.restoreTxtToSDCard(ctx, new File(backup.getParent(), "none.txt").getPath());
		App.get().logToSD = false;
		// One line proves that the missing-file error is written exactly once.
		assertEquals(1, Files.readAllLines(new File(Logger.getLogFilePath()).toPath()).size());
	}

	/** A file picker's provider: its address names the backup file in the media data column. */
	public static class Picker extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// The cursor's columns are whatever projection the caller asks for, and the single
			// value fills the row. MatrixCursor rejects a row whose length differs from the column
			// count, so the caller must request exactly one column.
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { new File(Environment.getExternalStorageDirectory(), "qwicknote/qwicknotebackup.txt").getPath() });
			return c;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Taps the backup/restore entry in the settings, picks a choice (0 backup, 1 restore, -1 none) and presses OK. */
	private static void chooseInBackupRestore(Activity prefs, int choice) {
		// Finds the PreferenceFragment placed in android.R.id.content, clicks the preference keyed
		// "BACKUP_RESTORE" and casts it to DialogPreference to reach the dialog it opened.
		Dialog dialog = ((DialogPreference) clickPref((PreferenceFragment) prefs.getFragmentManager()
				.findFragmentById(android.R.id.content), "BACKUP_RESTORE")).getDialog();
		if (choice >= 0)
			views(dialog.getWindow().getDecorView(), RadioGroup.class, new ArrayList<RadioGroup>()).get(0).getChildAt(choice).performClick();
		ok(dialog, 300);
	}
}
