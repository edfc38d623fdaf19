package com.gallelor.qwicknote;

import static com.gallelor.qwicknote.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.gallelor.qwicknote.customviews.RateAppDialog;
import com.gallelor.qwicknote.customviews.ShowLimitDialog;
import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private ActivityController<RollNoteActivity> controller;

	@Before
	public void resetStatics() {
		TestSupport.resetStatics();
	}

	/** The last viewed folder shows; the first start adds the tutorial notes once and slides the drawer. */
	@Test
	public void firstStartShowsLastFolderAndAddsTutorialNotesOnce() {
		seed("Work", 1, "Work note");
		PreferenceUtils.setLastViewedFolderPreference(ctx, "Work");
		RollNoteActivity a = start(new Intent(), 550);
		DrawerLayout drawer = a.getMainDrawerLayout();
		drawFrames(a);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		idle(400);
		drawFrames(a);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		assertEquals("Work", a.getLastViewedFolderName());
		List<String> texts = texts(a);
		assertEquals(6, texts.size());
		assertTrue(texts.contains("Work note 0"));
		assertTrue(texts.contains(ctx.getString(R.string.TUTORIAL_INTRODUCTION_MENU)));
		// The user follows the arrow and opens the menu: the tutorial is done.
		key(a, KeyEvent.KEYCODE_MENU);
		assertTrue(PreferenceUtils.getInitEnabledPreference(ctx));
		idle(4000);
		controller.pause().stop().destroy();
		a = start(new Intent(), 2000);
		assertEquals(6, texts(a).size());
	}

	/** Items 0 and 6 add a text note; back and pause save it to its folder; it shows on the next start. */
	@Test
	public void textNoteIsSavedOnBackAndPauseAndShownAgain() {
		returningUser();
		RollNoteActivity a = start(new Intent(), 2000);
		clickLeft(a, 0, 1500);
		focusedRow(a).append("Buy milk");
		key(a, KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
		assertEquals(Arrays.asList("Buy milk"), texts(NoteEntry.getSavedNoteEntries("Home")));
		controller.pause().stop().destroy();

		a = start(new Intent(), 2000);
		assertEquals(Arrays.asList("Buy milk"), texts(a));
		clickLeft(a, 6, 1500);
		focusedRow(a).append("Call Anna");
		controller.pause();
		List<String> saved = texts(NoteEntry.getSavedNoteEntries("Home"));
		assertEquals(2, saved.size());
		assertTrue(saved.contains("Call Anna"));
	}

	/** Item 2 adds a checklist note; Enter adds a new bulleted line. */
	@Test
	public void checklistNoteAddsBulletOnEnter() {
		returningUser();
		RollNoteActivity a = start(new Intent(), 2000);
		clickLeft(a, 2, 1500);
		EditText row = focusedRow(a);
		assertEquals(" \u25A0 ", row.getText().toString());
		row.append("Eggs");
		row.append("\n");
		String text = row.getText().toString();
		assertTrue(text, text.startsWith(" \u25A0 Eggs\n") && text.endsWith("\n \u25A0 "));
		assertEquals(text.length(), row.getSelectionEnd());
		row.append("Milk\n"); // pasted at once: only its newline becomes a bulleted line
		text = row.getText().toString();
		assertTrue(text, text.endsWith("\n \u25A0 Milk\n\n \u25A0 "));
		assertEquals(text.length(), row.getSelectionEnd());
		NoteEntry entry = entries(a).get(0);
		assertTrue(entry.isCheckList());
		assertEquals(text, entry.getItemText());
	}

	/** The recognizer's first result becomes a note; with no recognizer, the error toast. */
	@Test
	public void speechResultBecomesNoteOrErrorToastWithoutRecognizer() {
		returningUser();
		RollNoteActivity a = start(new Intent(), 2000);
		clickLeft(a, 3, 1500);
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		assertEquals(RollNoteActivity.RESULT_SPEECH, asked.requestCode);
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("buy bread", "by bread")));
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, result);
		idle(1500);
		assertEquals(Arrays.asList("buy bread"), texts(a));

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		clickLeft(a, 3, 1500);
		assertEquals(ctx.getString(R.string.ERROR_NO_TEXT_TO_SPEECH), ShadowToast.getTextOfLatestToast());
		assertEquals(1, entries(a).size());
	}

	/** Text or an image shared into the app becomes a note. */
	@Test
	public void sharedTextAndImageBecomeNotes() throws Exception {
		returningUser();
		start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared link"), 2000);
		assertEquals(Arrays.asList("Shared link"), texts(controller.get()));
		controller.pause().stop().destroy();

		File photo = new File(ctx.getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		RollNoteActivity a = start(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)), 2000);
		assertEquals(2, entries(a).size());
		String imagePath = null;
		for (NoteEntry e : entries(a))
			if (e.getPathToImageFile().length() > 0) imagePath = e.getPathToImageFile();
		assertTrue(imagePath, imagePath.startsWith(ctx.getFilesDir().getAbsolutePath()));
		assertTrue(new File(imagePath).exists());
	}

	/** At 50 saved notes one more is taken; past 50 the limit dialog refuses it, and Pro backs up and opens the store. */
	@Test
	public void pastFiftyNotesNewNoteIsRefusedAndProBacksUpAndOpensStore() throws Exception {
		returningUser();
		seed("Home", 50, "Old note");
		RollNoteActivity a = start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Note 51"), 2000);
		assertEquals(51, entries(a).size());
		assertNull(a.getSupportFragmentManager().findFragmentByTag(ShowLimitDialog.TAG));
		controller.pause().resume();
		clickLeft(a, 0, 1500);
		assertEquals(51, entries(a).size());
		DialogFragment limit = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(ShowLimitDialog.TAG);
		assertTrue(limit instanceof ShowLimitDialog);
		ok(limit.getDialog(), 500);
		File backup = new File(Environment.getExternalStorageDirectory(), "qwicknote/qwicknotebackup.txt");
		assertTrue(new String(Files.readAllBytes(backup.toPath()), "UTF-8").contains("Note 51"));
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith("id=com.gallelor.qwicknotepro"));
	}

	/** The menu key opens the left drawer; back closes it, then saves and exits, offering rating every 10th and an ad every 12th time. */
	@Test
	public void backCountsExitsAndMenuKeyOpensDrawer() {
		returningUser();
		PreferenceUtils.saveTimesLaunchedPreference(ctx, 9);
		RollNoteActivity a = start(new Intent(), 2000);
		DrawerLayout drawer = a.getMainDrawerLayout();
		key(a, KeyEvent.KEYCODE_MENU);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		key(a, KeyEvent.KEYCODE_BACK);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		assertEquals(9, PreferenceUtils.getTimesLaunchedPreference(ctx));
		key(a, KeyEvent.KEYCODE_BACK);
		assertTrue(a.getSupportFragmentManager().findFragmentByTag(RateAppDialog.TAG) instanceof RateAppDialog);
		assertFalse(a.isFinishing());
		key(a, KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
		controller.pause().stop().destroy();

		a = start(new Intent(), 2000);
		key(a, KeyEvent.KEYCODE_BACK);
		assertEquals(12, PreferenceUtils.getTimesLaunchedPreference(ctx));
		assertFalse(ShadowLog.getLogsForTag("Ad").isEmpty());
		// The ad failed to load, so the exit goes on without it.
		assertTrue(a.isFinishing());
		assertNull(a.getSupportFragmentManager().findFragmentByTag(RateAppDialog.TAG));
	}

	/** A user who already rated is not asked again; at the 60th exit (10th and 12th) the ad comes instead. */
	@Test
	public void alreadyRatedUserGetsAdInsteadOfRating() {
		returningUser();
		PreferenceUtils.saveAlreadyRatedPreference(ctx, true);
		PreferenceUtils.saveTimesLaunchedPreference(ctx, 59);
		RollNoteActivity a = start(new Intent(), 2000);
		key(a, KeyEvent.KEYCODE_BACK);
		assertNull(a.getSupportFragmentManager().findFragmentByTag(RateAppDialog.TAG));
		assertFalse(ShadowLog.getLogsForTag("Ad").isEmpty());
		assertTrue(a.isFinishing());
	}

	/** A reminder or widget intent opens the note's folder and scrolls to the note. */
	@Test
	public void reminderOrWidgetOpensFolderAndScrollsToNote() {
		returningUser();
		seed("Home", 1, "Home note");
		List<NoteEntry> work = seed("Work", 30, "Work note");
		long wanted = work.get(0).getCreationTimeMillis(); // the oldest, last in the list
		Intent open = new Intent(ctx, RollNoteActivity.class)
				.putExtra(ctx.getString(R.string.EXTRA_ENTRY_CREATION_TIME), wanted)
				.putExtra(ctx.getString(R.string.EXTRA_ENTRY_FOLDER_NAME), "Work");
		RollNoteActivity a = start(open, 3000);
		assertEquals("Work", a.getLastViewedFolderName());
		List<NoteEntry> shown = entries(a);
		assertEquals(30, shown.size());
		int idx = 0;
		while (shown.get(idx).getCreationTimeMillis() != wanted) idx++;
		ListView list = a.getNoteFragment().getEntryListView();
		assertTrue(list.getFirstVisiblePosition() > 0);
		assertTrue(idx >= list.getFirstVisiblePosition() && idx <= list.getLastVisiblePosition());
	}

	// --- helpers ---

	private RollNoteActivity start(Intent intent, long idleMillis) {
		controller = startMain(intent, idleMillis);
		return controller.get();
	}

	private void key(Activity a, int keyCode) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		drawFrames(a);
	}

	/** Draws a few frames so the drawers slide to their end. */
	private static void drawFrames(Activity a) {
		for (int i = 0; i < 3; i++) {
			idle(250);
			drawFrame(a);
		}
		idle(50);
	}

	/** The new note's text field, which the app has focused for typing. */
	private static EditText focusedRow(Activity a) {
		EditText row = RollNoteActivity.edText;
		assertTrue(String.valueOf(row), row != null && row.getId() == R.id.edittext);
		return row;
	}

	/** Stores notes as a user's earlier sessions would have, oldest first. */
	private List<NoteEntry> seed(String folder, int count, String text) {
		NoteEntry[] notes = new NoteEntry[count];
		for (int i = 0; i < count; i++)
			notes[i] = note(folder, text + " " + i, 1600000000000L + i * 60000L);
		save(folder, notes);
		NoteEntry.saveNewFolderToPrefs(folder, ctx);
		return Arrays.asList(notes);
	}
}
