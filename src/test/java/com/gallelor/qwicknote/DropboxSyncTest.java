/*
 * Tests the Dropbox screen and the automatic backup, checking backups in dropbox/notes.txt under
 * the app's files directory. Linking is read from a "linked" flag in the "dropbox" shared
 * preferences, and some tests set that flag directly. setUp clears two private static fields of
 * DropBoxSyncActivity by reflection, together with its static flags and the "dropbox.dir"
 * property, so nothing carries over between tests. The tests cover linking, backup, the auto-sync
 * toggle and restore, as well as restores and backups that are refused. They also cover the
 * resume-time auto backup, limited by a 12-hour gap and a preference.
 */
package com.gallelor.qwicknote;

import static com.gallelor.qwicknote.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.utils.PreferenceUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Dropbox link, backup, restore, auto backup toggle and the 12-hour auto backup. */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {

	private Context ctx;
	private String sep;
	private File notesFile;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		sep = App.get().folderSeparator;
		notesFile = new File(ctx.getFilesDir(), "dropbox/notes.txt");
		System.clearProperty("dropbox.dir");
		// Sets both static fields to null by reflection, since the fields are private.
		for (String name : new String[] { "mDbxAcctMgr", "mTestOutput" }) {
			Field f = DropBoxSyncActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		DropBoxSyncActivity.listHasChanged = false;
		DropBoxSyncActivity.alreadyTriedToRestore = false;
		resetStatics();
	}

	private String notesTxt() throws Exception {
		return new String(Files.readAllBytes(notesFile.toPath()), "UTF-8");
	}

	private static void click(DropBoxSyncActivity act, int id) {
		act.findViewById(id).performClick();
	}

	@Test
	public void linkBackUpToggleAndRestore() throws Exception {
		// Only Shop is listed as a folder at first.
		PreferenceUtils.saveFoldersPreference(ctx, "Shop" + sep);
		save("Shop", note("Shop", "call bob", 2000L));
		DropBoxSyncActivity act = Robolectric.buildActivity(DropBoxSyncActivity.class).setup().get();
		// Before linking, the backup button is hidden.
		assertEquals(View.GONE, act.findViewById(R.id.backup_button).getVisibility());

		click(act, R.id.link_button);
		assertEquals(View.GONE, act.findViewById(R.id.link_button).getVisibility());
		for (int id : new int[] { R.id.backup_button, R.id.restore_button, R.id.test_output, R.id.sync_chk })
			assertEquals(View.VISIBLE, act.findViewById(id).getVisibility());
		// Clicking the checkbox turns the auto-sync preference on.
		click(act, R.id.sync_chk);
		assertTrue(PreferenceUtils.getEnableDropboxAutoSyncPreference(ctx));

		click(act, R.id.backup_button);
		assertTrue(notesTxt().contains("call bob"));
		// The output text names the file that was written.
		assertTrue(((TextView) act.findViewById(R.id.test_output)).getText().toString().contains("notes.txt"));

		// The only note and its Shop folder are lost, "Shopping" is there; the restore brings Shop back.
		NoteEntry.saveFolder(new ArrayList<NoteEntry>(), "Shop");
		// "Shopping" starts with "Shop". The split check below matches whole names, so the restore
		// must add Shop itself.
		PreferenceUtils.saveFoldersPreference(ctx, "Shopping" + sep);
		click(act, R.id.restore_button);
		assertEquals("call bob", NoteEntry.getSavedNoteEntries("Shop").get(0).getItemText());
		assertTrue(Arrays.asList(PreferenceUtils.getFoldersPreference(ctx).split(sep)).contains("Shop"));
		assertTrue(PreferenceUtils.getRestoredFromDropboxPreference(ctx));
		assertTrue(RollNoteActivity.isSyncWithDropboxFinished);
		// A restore that brings notes sets both flags and closes the screen.
		assertTrue(act.isFinishing());
	}

	@Test
	public void restoreWithNothingNewOrOfflineKeepsTheScreen() throws Exception {
		// The backup holds exactly these two notes. Restoring them again brings nothing new, so
		// the count stays 2, the not-ready message shows and the screen stays open.
		save("Home", note("Home", "buy milk", 1000L), note("Home", "call bob", 2000L));
		DropBoxSyncActivity act = Robolectric.buildActivity(DropBoxSyncActivity.class).setup().get();
		click(act, R.id.link_button);
		click(act, R.id.backup_button);

		click(act, R.id.restore_button);
		assertEquals(2, NoteEntry.getSavedNoteEntries("Home").size());
		assertEquals(ctx.getString(R.string.DROPBOX_BACKUP_NOT_READY),
				((TextView) act.findViewById(R.id.test_output)).getText().toString());
		assertFalse(PreferenceUtils.getRestoredFromDropboxPreference(ctx));
		assertFalse(act.isFinishing());

		notesFile.delete();
		// With the file gone and no active network, the backup is refused before anything is
		// written, and the no-internet message shows.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(act, R.id.backup_button);
		assertFalse(notesFile.exists());
		assertEquals(ctx.getString(R.string.ERROR_NO_INTERNET),
				((TextView) act.findViewById(R.id.test_output)).getText().toString());
	}

	@Test
	public void autoBackupOnResumeAtMostEvery12Hours() throws Exception {
		ctx.getSharedPreferences("dropbox", Context.MODE_PRIVATE).edit().putBoolean("linked", true).commit();
		PreferenceUtils.saveEnableDropboxAutoSyncPreference(ctx, true);
		long hour = 60L * 60L * 1000L;
		// The last sync is 13 hours old, past the 12-hour gap, so the first resume backs up.
		PreferenceUtils.saveLastSyncedPreference(ctx, System.currentTimeMillis() - 13 * hour);
		save("Home", note("Home", "buy milk", 1000L));

		ActivityController<RollNoteActivity> main = Robolectric.buildActivity(RollNoteActivity.class).setup();
		assertTrue(notesTxt().contains("buy milk"));
		assertEquals(ctx.getString(R.string.DROPBOX_SYNC_AUTO_BACKUP_MADE), ShadowToast.getTextOfLatestToast());
		// After the backup, the last-sync time moves to now.
		assertTrue(PreferenceUtils.getLastSyncedPreference(ctx) > System.currentTimeMillis() - hour);

		notesFile.delete();
		// A second resume within 12 hours writes nothing.
		main.pause().resume();
		assertFalse(notesFile.exists());

		PreferenceUtils.saveLastSyncedPreference(ctx, System.currentTimeMillis() - 13 * hour);
		PreferenceUtils.saveEnableDropboxAutoSyncPreference(ctx, false);
		// Even past 12 hours, nothing is written while auto sync is off.
		main.pause().resume();
		assertFalse(notesFile.exists());
	}

	@Test
	public void withNoLinkedAccountBackupAndRestoreFailPlainly() throws Exception {
		PreferenceUtils.saveEnableDropboxAutoSyncPreference(ctx, true);
		save("Home", note("Home", "buy milk", 1000L));
		// Auto sync is on but no account is linked, so starting the main screen writes no backup.
		startMain(null, 3000);
		assertFalse(notesFile.exists());

		// Linked when the screen opens, unlinked before the restore.
		SharedPreferences link = ctx.getSharedPreferences("dropbox", Context.MODE_PRIVATE);
		link.edit().putBoolean("linked", true).commit();
		DropBoxSyncActivity act = Robolectric.buildActivity(DropBoxSyncActivity.class).setup().get();
		// The flag is cleared after the screen is built, so the restore runs unlinked and shows
		// the not-ready message.
		link.edit().putBoolean("linked", false).commit();
		click(act, R.id.restore_button);
		assertEquals(ctx.getString(R.string.DROPBOX_BACKUP_NOT_READY),
				((TextView) act.findViewById(R.id.test_output)).getText().toString());
	}
}
