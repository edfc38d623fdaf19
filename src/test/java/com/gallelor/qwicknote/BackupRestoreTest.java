package com.gallelor.qwicknote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.model.SideMenuFolder;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J14 restore from a backup text file and J24 backup to one, through the settings' backup/restore choice. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	private static final long T = 1600000000000L;
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final File backup = new File(Environment.getExternalStorageDirectory(), "qwicknote/qwicknotebackup.txt");

	@Before
	public void reset() {
		NoteEntry.cleanMapOfEntries();
		NoteEntry.cleanMapOfDeletedEntries();
		RollNoteActivity.itemHasBeenRestored = RollNoteActivity.itemsHaveBeenRestored = false;
		RollNoteActivity.sortDirectionHasBeenChanged = RollNoteActivity.checkBoxesToggled = false;
		RollNoteActivity.backgColorHasBeenChanged = RollNoteActivity.importantColorHasBeenChanged = false;
		RollNoteActivity.textSizeHasBeenChanged = RollNoteActivity.isSyncingWithGoogleTasks = false;
		RollNoteActivity.isSyncWithGoogleFinished = RollNoteActivity.isSyncWithDropboxFinished = false;
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putBoolean(ctx.getString(R.string.PREFS_MAIN_TUTORIAL_SHOWN), true)
				.putBoolean(ctx.getString(R.string.PREFS_PRO_VERSION_TURORIAL_SHOWN), true).commit();
		App.get().readOutPreferences();
	}

	@Test
	public void restoreFromSettingsMergesByCreationTimeAndAddsFolders() {
		NoteEntry kept = note("Home", "Kept", T);
		NoteEntry.saveFolder(new ArrayList<NoteEntry>(Arrays.asList(kept)), "Home");
		OSUtils.backupTxtToSDCard(new ArrayList<NoteEntry>(Arrays.asList(note("Home", "Kept", T),
				note("Home", "New home note", T + 5000), note("Ideas", "An idea", T + 6000))), ctx);

		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		ActivityController<RollNoteActivity> main = Robolectric.buildActivity(RollNoteActivity.class, launch).setup();
		idle(2000);
		ListView left = (ListView) main.get().findViewById(R.id.left_drawer);
		left.performItemClick(left.getAdapter().getView(5, null, left), 5, 5);
		Intent settings = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
		main.pause();
		Activity prefs = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
		chooseInBackupRestore(prefs, 1);
		assertTrue(prefs.isFinishing());

		main.resume();
		idle(500);
		ShadowActivity.IntentForResult pick = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(RollNoteActivity.RESULT_RESTORE_FILE_PICKED, pick.requestCode);
		shadowOf(main.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
		idle(1000);

		List<String> shown = new ArrayList<String>();
		for (NoteEntry e : main.get().getNoteFragment().getNoteEntryAdapter().getEntryList())
			shown.add(e.getItemText());
		assertEquals(Arrays.asList("New home note", "Kept"), shown);
		assertTrue(main.get().getRightMenuItemsList().contains(new SideMenuFolder("Ideas")));
		assertTrue(PreferenceUtils.getFoldersPreference(ctx).contains("Ideas"));
		assertEquals("An idea", NoteEntry.getSavedNoteEntries("Ideas").get(0).getItemText());
	}

	@Test
	public void backupFromSettingsHoldsEveryNoteAndRestoresThem() throws Exception {
		NoteEntry.saveNewFolderToPrefs("Work", ctx);
		NoteEntry list = note("Home", "Shopping:\nmilk\nbread", T);
		list.setImportant(true);
		NoteEntry call = note("Work", "Call Bob", T + 1000);
		call.setCompleted(true);
		NoteEntry.saveFolder(new ArrayList<NoteEntry>(Arrays.asList(list)), "Home");
		NoteEntry.saveFolder(new ArrayList<NoteEntry>(Arrays.asList(call)), "Work");

		Activity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		chooseInBackupRestore(prefs, 0);
		String text = new String(Files.readAllBytes(backup.toPath()), "UTF-8");
		assertTrue(text.contains("Shopping:\nmilk\nbread"));
		assertTrue(text.contains("Call Bob"));

		List<NoteEntry> back = OSUtils.restoreTxtToSDCard(ctx, backup.getPath());
		assertEquals(2, back.size());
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
		assertEquals(0, back.get(0).getRepeatMode());
		assertEquals(T + 99, back.get(0).getAlarmTimeInMillis());
		assertNull(back.get(0).getHourMin());
		assertEquals(1, back.get(1).getRepeatMode());
		assertEquals(2, back.get(2).getRepeatMode());
		assertEquals("3", back.get(2).getWeekDay());
		assertEquals(3, back.get(3).getRepeatMode());
		assertEquals("15", back.get(3).getMonthDay());
		assertTrue(back.get(3).getAlarmTimeInMillis() > 0);
	}

	/** Taps the backup/restore entry in the settings, picks a choice (0 backup, 1 restore) and presses OK. */
	private static void chooseInBackupRestore(Activity prefs, int choice) {
		PreferenceFragment fragment = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
		DialogPreference pref = (DialogPreference) fragment.findPreference("BACKUP_RESTORE");
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == pref)
				list.performItemClick(null, i, i);
		idle(300);
		AlertDialog dialog = (AlertDialog) pref.getDialog();
		RadioGroup group = find(dialog.getWindow().getDecorView());
		group.getChildAt(choice).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(300);
	}

	private static RadioGroup find(View view) {
		if (view instanceof RadioGroup)
			return (RadioGroup) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			RadioGroup found = find(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private static NoteEntry note(String folder, String text, long created) {
		NoteEntry note = new NoteEntry(text, "", created);
		note.setFolderName(folder);
		return note;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
