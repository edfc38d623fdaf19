/*
 * Tests search, folders, checkbox completion and sort order on the main screen, plus how folder
 * names are stored. seed gives notes creation times one second apart, counting up from T, so the
 * list order is known in advance. The folder tests drive the right drawer. Item 0 opens the
 * add-folder dialog, folders follow it in order, and a long press on a folder opens the delete
 * question. Two tests change shared preferences and read them out through App again before
 * checking the sort and checkbox rules.
 */
package com.gallelor.qwicknote;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.gallelor.qwicknote.customviews.ConfirmDeleteDialog;
import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.gallelor.qwicknote.TestSupport.*;
import static org.junit.Assert.*;

/** Search, folders, checkboxes, and the folder and sort rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

	private static final long T = 1600000000000L;
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * seed advances this by 1000 for each note, so every later seeded note is newer.
	 */
	private long time = T;

	@Before
	public void reset() {
		resetStatics();
		returningUser();
	}

	@Test
	public void searchFiltersAsYouTypeHighlightsAndCloseBringsAllBack() throws Exception {
		seed("Home", "Buy Milk", "call mom", "milkshake recipe");
		RollNoteActivity a = start();
		clickLeft(a, 4, 1000);
		assertEquals(View.VISIBLE, a.mSearchView.getVisibility());
		EditText box = (EditText) a.mSearchView.findViewById(R.id.search_src_text);
		// Typing one letter at a time runs the filter as the text changes. The upper-case query
		// still matches "Buy Milk" and "milkshake recipe" but not "call mom".
		for (char c : "MILK".toCharArray())
			box.append(String.valueOf(c));
		waitForFilter();
		// Matches are listed newest first.
		assertEquals(Arrays.asList("milkshake recipe", "Buy Milk"), texts(a));
		Spanned shown = ((EditText) a.getNoteFragment().getNoteEntryAdapter().getView(1, null, a.getNoteFragment().getEntryListView())
				.findViewById(R.id.edittext)).getText();
		BackgroundColorSpan[] marks = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
		assertEquals(1, marks.length);
		assertEquals("Milk", shown.subSequence(shown.getSpanStart(marks[0]), shown.getSpanEnd(marks[0])).toString());

		a.mSearchView.findViewById(R.id.search_close_btn).performClick();
		waitForFilter();
		// Closing search hides the bar and brings all three notes back.
		assertEquals(View.GONE, a.mSearchView.getVisibility());
		assertEquals(3, a.getNoteFragment().getNoteEntryAdapter().getCount());
	}

	@Test
	public void foldersAddMoveOpenAndDeleteByLongPress() {
		seed("Home", "Buy Milk", "call mom");
		RollNoteActivity a = start();
		ListView right = (ListView) a.findViewById(R.id.right_drawer);
		addFolder(right, "W");
		// The list still has two entries after "W", so that name is not added. "Work" then becomes
		// the third entry.
		assertEquals(2, a.getRightMenuItemsList().size());
		addFolder(right, "Work");
		assertEquals("Work", a.getRightMenuItemsList().get(2).getFolderText());
		assertTrue(PreferenceUtils.getFoldersPreference(ctx).contains("Work"));

		// Move the top note: swipe it right, tap its move-to-folder action, pick the folder.
		swipe(a.getNoteFragment().getEntryListView(), 0, true);
		idle(1000);
		// The action revealed by the swipe puts the screen in folder-pick mode.
		row(a, 0, R.id.backViewEditImg).performClick();
		assertTrue(a.isInFolderPickMode());
		// Picking Work moves the top note, "call mom" as the newest, and ends pick mode, so only
		// "Buy Milk" stays in Home.
		clickItem(right, 2);
		idle(1000);
		assertFalse(a.isInFolderPickMode());
		assertEquals(Arrays.asList("Buy Milk"), texts(a));

		// Outside pick mode, the same row opens the Work folder.
		clickItem(right, 2);
		idle(1000);
		assertEquals("Work", a.getLastViewedFolderName());
		assertEquals(Arrays.asList("call mom"), texts(a));
		assertEquals("Work", entries(a).get(0).getFolderName());
		clickItem(right, 1);
		idle(1000);
		assertEquals(Arrays.asList("Buy Milk"), texts(a));

		// A long press on Work followed by OK removes the folder, its name in the preferences and
		// its notes.
		right.getOnItemLongClickListener().onItemLongClick(right, null, 2, 2);
		idle(500);
		ok(ShadowDialog.getLatestDialog(), 500);
		assertEquals(2, a.getRightMenuItemsList().size());
		assertFalse(PreferenceUtils.getFoldersPreference(ctx).contains("Work"));
		assertTrue(NoteEntry.getSavedNoteEntries("Work").isEmpty());
	}

	@Test
	public void folderDialogsOpenWhenTheScreenIsTurned() {
		// Work is added before the screen starts, so it sits at row 2.
		NoteEntry.saveNewFolderToPrefs("Work", ctx);
		App.get().readOutPreferences();
		ActivityController<RollNoteActivity> c = startMain(launchIntent(), 2000);
		// The delete question has no folder to delete once recreated: it closes, the folder stays.
		ListView right = (ListView) c.get().findViewById(R.id.right_drawer);
		right.getOnItemLongClickListener().onItemLongClick(right, null, 2, 2);
		c.recreate();
		idle(2000);
		assertNull(c.get().getSupportFragmentManager().findFragmentByTag(ConfirmDeleteDialog.TAG));
		assertTrue(PreferenceUtils.getFoldersPreference(ctx).contains("Work"));
		// The add-folder dialog is shown again and adds to the new screen's list.
		clickItem((ListView) c.get().findViewById(R.id.right_drawer), 0);
		c.recreate();
		idle(2000);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.folderedittxt)).setText("Trips");
		ok(dialog, 500);
		// After the screen is recreated, the list is the add row, Home, Work and then the new
		// Trips.
		assertEquals("Trips", c.get().getRightMenuItemsList().get(3).getFolderText());
	}

	@Test
	public void checkingANoteCompletesItAndResortsTheList() {
		// With this key set to true the checkboxes are shown, as the visibility check below
		// confirms.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putBoolean(ctx.getString(R.string.SETTINGS_KEY_TURN_OFF_CHECKBOXES), true).commit();
		seed("Home", "oldest", "middle", "newest");
		RollNoteActivity a = start();
		assertEquals(Arrays.asList("newest", "middle", "oldest"), texts(a));
		CheckBox box = (CheckBox) row(a, 0, R.id.checkbox);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.performClick();
		idle(1000);
		// The checked note drops to the bottom, and the others keep newest-first order.
		assertEquals(Arrays.asList("middle", "oldest", "newest"), texts(a));
		assertTrue(entries(a).get(2).isCompleted());
	}

	@Test
	public void completedNotesGroupOnlyWithCheckboxesShown() {
		// done is the oldest of the three notes.
		NoteEntry done = new NoteEntry("done", "", T), b = new NoteEntry("b", "", T + 1000), c = new NoteEntry("c", "", T + 2000);
		done.setCompleted(true);
		List<NoteEntry> notes = new ArrayList<NoteEntry>(Arrays.asList(c, done, b));
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putBoolean(ctx.getString(R.string.SETTINGS_KEY_TURN_OFF_CHECKBOXES), true)
				.putBoolean(ctx.getString(R.string.SETTINGS_KEY_CHANGE_SORT_DIRECTION), true).commit();
		App.get().readOutPreferences();
		Collections.sort(notes);
		// With checkboxes shown and the sort direction flipped, notes run oldest first and
		// completed ones go last: b at T + 1000, c at T + 2000, then done.
		assertEquals(Arrays.asList(b, c, done), notes);
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putBoolean(ctx.getString(R.string.SETTINGS_KEY_TURN_OFF_CHECKBOXES), false).commit();
		App.get().readOutPreferences();
		Collections.sort(notes);
		// With the checkbox key false, done is not moved to the end and sorts by its time as the
		// oldest.
		assertEquals(Arrays.asList(done, b, c), notes);
	}

	@Test
	public void folderNamesAreStoredOnceAndEveryFolderCountsTowardsAllNotes() {
		NoteEntry.saveNewFolderToPrefs("Work", ctx);
		NoteEntry.saveNewFolderToPrefs("Wor", ctx);
		// "Wor", a prefix of "Work", is still stored as its own name. Each name appears once, with
		// Home already present.
		assertEquals("Home;gsd;Work;gsd;Wor;gsd;", PreferenceUtils.getFoldersPreference(ctx));
		seed("Home", "a", "b");
		seed("Work", "c");
		save("Work", new NoteEntry(null, "photo.jpg", T)); // an image with no text is kept
		// Four notes across Home and Work, counting the image note that has no text.
		assertEquals(4, NoteEntry.getAllSavedNoteEntries(ctx).size());
	}

	private void seed(String folder, String... texts) {
		for (String text : texts)
			save(folder, note(folder, text, time += 1000));
	}

	private RollNoteActivity start() {
		App.get().readOutPreferences();
		return startMain(launchIntent(), 2000).get();
	}

	private void addFolder(ListView right, String name) {
		clickItem(right, 0);
		idle(600);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.folderedittxt)).setText(name);
		ok(dialog, 500);
	}

	private static void waitForFilter() throws InterruptedException {
		// Twenty rounds of a 25 ms real sleep followed by idle calls give the filter time to
		// deliver its results before the list is read.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(25);
			idle(50);
		}
	}
}
