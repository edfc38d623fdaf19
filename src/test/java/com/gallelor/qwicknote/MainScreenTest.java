package com.gallelor.qwicknote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.gallelor.qwicknote.customviews.RateAppDialog;
import com.gallelor.qwicknote.customviews.ShowLimitDialog;
import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private ActivityController<RollNoteActivity> controller;

	@Before
	public void resetStatics() {
		NoteEntry.cleanMapOfEntries();
		NoteEntry.cleanMapOfDeletedEntries();
		RollNoteActivity.isSyncingWithGoogleTasks = false;
		RollNoteActivity.itemHasBeenRestored = RollNoteActivity.itemsHaveBeenRestored = false;
		RollNoteActivity.backgColorHasBeenChanged = RollNoteActivity.importantColorHasBeenChanged = false;
		RollNoteActivity.textSizeHasBeenChanged = RollNoteActivity.sortDirectionHasBeenChanged = false;
		RollNoteActivity.checkBoxesToggled = RollNoteActivity.isSyncWithGoogleFinished = false;
		RollNoteActivity.isSyncWithDropboxFinished = false;
		RollNoteActivity.edText = null;
	}

	/** J1: the last viewed folder shows; the first start adds the tutorial notes once and slides the drawer. */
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

	/** J2: items 0 and 6 add a text note; back and pause save it to its folder; it shows on the next start. */
	@Test
	public void textNoteIsSavedOnBackAndPauseAndShownAgain() {
		skipTutorial();
		RollNoteActivity a = start(new Intent(), 2000);
		clickLeft(a, 0);
		focusedRow(a).append("Buy milk");
		key(a, KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
		assertEquals(Arrays.asList("Buy milk"), saved("Home"));
		controller.pause().stop().destroy();

		a = start(new Intent(), 2000);
		assertEquals(Arrays.asList("Buy milk"), texts(a));
		clickLeft(a, 6);
		focusedRow(a).append("Call Anna");
		controller.pause();
		List<String> saved = saved("Home");
		assertEquals(2, saved.size());
		assertTrue(saved.contains("Call Anna"));
	}

	/** J3: item 2 adds a checklist note; Enter adds a new bulleted line. */
	@Test
	public void checklistNoteAddsBulletOnEnter() {
		skipTutorial();
		RollNoteActivity a = start(new Intent(), 2000);
		clickLeft(a, 2);
		EditText row = focusedRow(a);
		assertEquals(" \u25A0 ", row.getText().toString());
		row.append("Eggs");
		row.append("\n");
		String text = row.getText().toString();
		assertTrue(text, text.startsWith(" \u25A0 Eggs\n") && text.endsWith("\n \u25A0 "));
		assertEquals(text.length(), row.getSelectionEnd());
		NoteEntry entry = entries(a).get(0);
		assertTrue(entry.isCheckList());
		assertEquals(text, entry.getItemText());
	}

	/** J5: the recognizer's first result becomes a note; with no recognizer, the error toast. */
	@Test
	public void speechResultBecomesNoteOrErrorToastWithoutRecognizer() {
		skipTutorial();
		RollNoteActivity a = start(new Intent(), 2000);
		clickLeft(a, 3);
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		assertEquals(RollNoteActivity.RESULT_SPEECH, asked.requestCode);
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("buy bread", "by bread")));
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, result);
		idle(1500);
		assertEquals(Arrays.asList("buy bread"), texts(a));

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		clickLeft(a, 3);
		assertEquals(ctx.getString(R.string.ERROR_NO_TEXT_TO_SPEECH), ShadowToast.getTextOfLatestToast());
		assertEquals(1, entries(a).size());
	}

	/** J13: text or an image shared into the app becomes a note. */
	@Test
	public void sharedTextAndImageBecomeNotes() throws Exception {
		skipTutorial();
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

	/** J15: at 50 saved notes one more is taken; past 50 the limit dialog refuses it, and Pro backs up and opens the store. */
	@Test
	public void pastFiftyNotesNewNoteIsRefusedAndProBacksUpAndOpensStore() throws Exception {
		skipTutorial();
		seed("Home", 50, "Old note");
		RollNoteActivity a = start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Note 51"), 2000);
		assertEquals(51, entries(a).size());
		assertNull(a.getSupportFragmentManager().findFragmentByTag(ShowLimitDialog.TAG));
		controller.pause().resume();
		clickLeft(a, 0);
		assertEquals(51, entries(a).size());
		DialogFragment limit = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(ShowLimitDialog.TAG);
		assertTrue(limit instanceof ShowLimitDialog);
		((AlertDialog) limit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(500);
		File backup = new File(Environment.getExternalStorageDirectory(), "qwicknote/qwicknotebackup.txt");
		assertTrue(new String(Files.readAllBytes(backup.toPath()), "UTF-8").contains("Note 51"));
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith("id=com.gallelor.qwicknotepro"));
	}

	/** J16: the menu key opens the left drawer; back closes it, then saves and exits, offering rating every 10th and an ad every 12th time. */
	@Test
	public void backCountsExitsAndMenuKeyOpensDrawer() {
		skipTutorial();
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
		assertFalse(a.isFinishing());
		assertNull(a.getSupportFragmentManager().findFragmentByTag(RateAppDialog.TAG));
	}

	/** J16 rule: a user who already rated is not asked again; at the 60th exit (10th and 12th) the ad comes instead. */
	@Test
	public void alreadyRatedUserGetsAdInsteadOfRating() {
		skipTutorial();
		PreferenceUtils.saveAlreadyRatedPreference(ctx, true);
		PreferenceUtils.saveTimesLaunchedPreference(ctx, 59);
		RollNoteActivity a = start(new Intent(), 2000);
		key(a, KeyEvent.KEYCODE_BACK);
		assertNull(a.getSupportFragmentManager().findFragmentByTag(RateAppDialog.TAG));
		assertFalse(ShadowLog.getLogsForTag("Ad").isEmpty());
		assertFalse(a.isFinishing());
	}

	/** J17: a reminder or widget intent opens the note's folder and scrolls to the note. */
	@Test
	public void reminderOrWidgetOpensFolderAndScrollsToNote() {
		skipTutorial();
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
		controller = Robolectric.buildActivity(RollNoteActivity.class, intent).setup();
		idle(idleMillis);
		return controller.get();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void skipTutorial() {
		PreferenceUtils.saveInitEnabledPreference(ctx, true);
		PreferenceUtils.saveProTutorialShownPreference(ctx, true);
	}

	private void clickLeft(RollNoteActivity a, int position) {
		ListView left = (ListView) a.findViewById(R.id.left_drawer);
		left.performItemClick(left.getChildAt(position), position, position);
		idle(1500);
	}

	private void key(Activity a, int keyCode) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		drawFrames(a);
	}

	/** Robolectric lays out but never draws; drawing a few frames lets the drawers slide to their end. */
	private static void drawFrames(Activity a) {
		View decor = a.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 3; i++) {
			idle(250);
			decor.draw(canvas);
		}
		idle(50);
	}

	/** The new note's text field, which the app has focused for typing. */
	private static EditText focusedRow(Activity a) {
		EditText row = RollNoteActivity.edText;
		assertTrue(String.valueOf(row), row != null && row.getId() == R.id.edittext);
		return row;
	}

	private static List<NoteEntry> entries(RollNoteActivity a) {
		return a.getNoteFragment().getNoteEntryAdapter().getEntryList();
	}

	private static List<String> texts(RollNoteActivity a) {
		List<String> texts = new ArrayList<String>();
		for (NoteEntry e : entries(a)) texts.add(e.getItemText());
		return texts;
	}

	private static List<String> saved(String folder) {
		List<String> texts = new ArrayList<String>();
		for (NoteEntry e : NoteEntry.getSavedNoteEntries(folder)) texts.add(e.getItemText());
		return texts;
	}

	/** Stores notes as a user's earlier sessions would have, oldest first. */
	private List<NoteEntry> seed(String folder, int count, String text) {
		ArrayList<NoteEntry> notes = new ArrayList<NoteEntry>();
		for (int i = 0; i < count; i++) {
			NoteEntry e = new NoteEntry(text + " " + i, "", 1600000000000L + i * 60000L);
			e.setFolderName(folder);
			notes.add(e);
		}
		NoteEntry.saveFolder(notes, folder);
		NoteEntry.saveNewFolderToPrefs(folder, ctx);
		return notes;
	}
}
