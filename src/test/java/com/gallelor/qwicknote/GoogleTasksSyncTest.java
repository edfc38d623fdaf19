/*
 * Tests Google Tasks backup and restore against a TasksServer created for each test and stopped
 * after it. Each test lists Home and Work as folders and adds a Google account to AccountManager.
 * It then opens the sync screen and answers its account picker with that account. The test uses
 * the screen's service to read and change task lists directly on the server. click waits until the
 * sync flag clears and then requires the DONE output. The tests cover how folders and completion
 * map to lists and tasks, restoring new lists with due alarms, lists longer than a page, and
 * matching notes to tasks by task id.
 */
package com.gallelor.qwicknote;

import static com.gallelor.qwicknote.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.utils.PreferenceUtils;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import tasksserver.TasksServer;

/** Google Tasks account, backup (insert, update, delete) and restore, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class GoogleTasksSyncTest {

	private TasksServer server;
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		server = new TasksServer(0);
		// The server's root URL goes into the "tasks.root.url" property; tearDown clears it.
		System.setProperty("tasks.root.url", server.getRootUrl());
		ctx = RuntimeEnvironment.getApplication();
		resetStatics();
		String sep = App.get().folderSeparator;
		PreferenceUtils.saveFoldersPreference(ctx, "Home" + sep + "Work" + sep);
		// The account name must match the one returned from the picker.
		shadowOf(AccountManager.get(ctx)).addAccount(new Account("user@example.com", "com.google"));
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("tasks.root.url");
	}

	/** Opens the screen and picks the account in the picker it opens. */
	private GoogleTasksSyncActivity open() {
		GoogleTasksSyncActivity act = Robolectric.buildActivity(GoogleTasksSyncActivity.class).setup().get();
		// The screen starts an account picker for a result, and the test answers it with the
		// account name.
		ShadowActivity.IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
		shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
		return act;
	}

	private static void click(GoogleTasksSyncActivity act, int id) throws Exception {
		act.findViewById(id).performClick();
		// Polls for up to 20 s, sleeping 20 ms and then running the main looper, until the sync
		// flag clears. On timeout the assertion fails unless the output already reads DONE.
		long end = System.currentTimeMillis() + 20000;
		while (RollNoteActivity.isSyncingWithGoogleTasks && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(act.getString(R.string.DONE), ((TextView) act.findViewById(R.id.google_test_output)).getText().toString());
	}

	private static String listId(GoogleTasksSyncActivity act, String title) throws Exception {
		// Returns null when no list has that title.
		for (TaskList l : act.service.tasklists().list().execute().getItems())
			if (l.getTitle().equals(title))
				return l.getId();
		// Reached when no task list has that title.
		return null;
	}

	private static List<Task> tasks(GoogleTasksSyncActivity act, String list) throws Exception {
		return act.service.tasks().list(listId(act, list)).execute().getItems();
	}

	@Test
	public void backUpAndRestoreTasks() throws Exception {
		NoteEntry bob = note("Work", "call bob", 2000L);
		bob.setCompleted(true);
		save("Home", note("Home", "buy milk", 1000L));
		save("Work", bob);
		GoogleTasksSyncActivity act = open();

		click(act, R.id.google_backup_button);
		List<Task> home = tasks(act, "Home");
		List<Task> work = tasks(act, "Work");
		assertEquals(1, home.size());
		assertEquals("buy milk", home.get(0).getTitle());
		// A note that is not completed becomes a "needsAction" task, and a completed one becomes
		// "completed".
		assertEquals("needsAction", home.get(0).getStatus());
		assertEquals("call bob", work.get(0).getTitle());
		assertEquals("completed", work.get(0).getStatus());
		// Backup stores the new task's id in the saved note.
		assertEquals(work.get(0).getId(), NoteEntry.getSavedNoteEntries("Work").get(0).getGoogleTaskId());

		// A task added on the server is expected in Work after the restore, which brings Work to 2
		// notes.
		act.service.tasks().insert(listId(act, "Work"), new Task().setTitle("from web").setStatus("needsAction")).execute();
		// Each new list's first task fills an empty folder: a future due time arms and keeps the alarm, a past one none.
		long due = System.currentTimeMillis() + 86400000L;
		TaskList shop = act.service.tasklists().insert(new TaskList().setTitle("Shop")).execute();
		act.service.tasks().insert(shop.getId(), new Task().setTitle("apples").setStatus("completed").setDue(new DateTime(due))).execute();
		TaskList old = act.service.tasklists().insert(new TaskList().setTitle("Old")).execute();
		// Old's due time is 400 days before due, so it lies in the past.
		act.service.tasks().insert(old.getId(), new Task().setTitle("last year").setDue(new DateTime(due - 400 * 86400000L))).execute();
		click(act, R.id.google_restore_button);
		assertEquals(1, NoteEntry.getSavedNoteEntries("Home").size());
		assertEquals(2, NoteEntry.getSavedNoteEntries("Work").size());
		assertTrue(PreferenceUtils.getFoldersPreference(ctx).contains("Shop"));
		NoteEntry apples = NoteEntry.getSavedNoteEntries("Shop").get(0);
		assertEquals("apples", apples.getItemText());
		assertTrue(apples.isCompleted());
		// Apples keeps its due time as its alarm. Only one alarm is scheduled, because the past
		// due time in Old arms none, and the trigger may differ by up to 5000 ms.
		assertEquals(due, apples.getAlarmTimeInMillis());
		List<ScheduledAlarm> alarms = shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(due, alarms.get(0).triggerAtTime, 5000);
	}

	@Test
	public void listsLongerThanOnePageAreReadWhole() throws Exception {
		save("Work", note("Work", "call bob", 2000L));
		GoogleTasksSyncActivity act = open();
		// The test creates the Work list itself before the first backup, with 20 tasks already in
		// it.
		String work = act.service.tasklists().insert(new TaskList().setTitle("Work")).execute().getId();
		for (int i = 0; i < 20; i++)
			act.service.tasks().insert(work, new Task().setTitle("web " + i)).execute();
		click(act, R.id.google_backup_button);
		// Two backups in a row must not add "call bob" twice.
		click(act, R.id.google_backup_button);
		act.service.tasks().insert(work, new Task().setTitle("late")).execute();
		// 20 web tasks, "call bob" and "late" make 22, read here in one page of up to 100.
		assertEquals(22, act.service.tasks().list(work).setMaxResults(100L).execute().getItems().size());

		click(act, R.id.google_restore_button);
		// The restore must read all 22 tasks, more than one page. "call bob" matches its note and
		// is not duplicated.
		assertEquals(22, NoteEntry.getSavedNoteEntries("Work").size());
	}

	@Test
	public void notesAndTasksAreMatchedByTaskId() throws Exception {
		// old is created after "call bob", and its creation time identifies it below.
		NoteEntry old = note("Work", "old idea", 3000L);
		save("Work", note("Work", "call bob", 2000L), old);
		GoogleTasksSyncActivity act = open();
		click(act, R.id.google_backup_button);

		// Edit one note, put the other in the recycle bin, back up again: the task is updated, the other deleted.
		ArrayList<NoteEntry> keep = new ArrayList<NoteEntry>();
		for (NoteEntry n : NoteEntry.getSavedNoteEntries("Work")) {
			if (n.getCreationTimeMillis() == old.getCreationTimeMillis()) {
				// The old note goes into the recycle bin through the deleted map. The other note
				// is renamed and kept.
				NoteEntry.addToDeletedMapAndSave(n);
				NoteEntry.saveDeletedMap(NoteEntry.loadDeletedMapIfNull());
			} else {
				n.setItemText("call bob now");
				keep.add(n);
			}
		}
		// The folder is saved with only the kept note.
		NoteEntry.saveFolder(keep, "Work");
		click(act, R.id.google_backup_button);
		List<Task> work = tasks(act, "Work");
		assertEquals(1, work.size());
		assertEquals("call bob now", work.get(0).getTitle());
		// The kept note's task keeps its id, so it was updated and not replaced.
		assertEquals(keep.get(0).getGoogleTaskId(), work.get(0).getId());

		// Changed on the server: the restore updates the note with that task id instead of adding one.
		Task remote = work.get(0).setTitle("call bob today").setStatus("completed");
		act.service.tasks().update(listId(act, "Work"), remote.getId(), remote).execute();
		click(act, R.id.google_restore_button);
		List<NoteEntry> local = NoteEntry.getSavedNoteEntries("Work");
		// The restore matched the note by task id, so the folder still holds one note, now
		// updated.
		assertEquals(1, local.size());
		assertEquals("call bob today", local.get(0).getItemText());
		assertTrue(local.get(0).isCompleted());
	}
}
