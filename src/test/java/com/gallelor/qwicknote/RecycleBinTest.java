/*
 * Robolectric tests of the recycle bin and the tips-and-tricks screen. Notes reach the bin through
 * the deleted-notes map. The main activity is opened with the bin extra, and the test drives the
 * bin fragment in the content frame by swiping rows, pressing delete-all and pausing. It then
 * checks the saved folders, the stored deleted list and image files. The tips test counts and
 * reads the tip rows and the background behind them.
 */
package com.gallelor.qwicknote;

import static com.gallelor.qwicknote.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.gallelor.qwicknote.fragments.RecycleBinFragment;
import com.gallelor.qwicknote.model.NoteEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** The recycle bin and tips and tricks. */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinTest {

	/**
	 * Application context, used for strings, intents and the files directory.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		resetStatics();
	}

	/**
	 * Marks a note as deleted from the given folder and saves the deleted map, so a freshly opened
	 * bin reads it back. The folder is where a right swipe restores the note.
	 */
	private static NoteEntry deleted(String text, String image, String folder, long time) {
		NoteEntry entry = new NoteEntry(text, image, time);
		entry.setFolderName(folder);
		NoteEntry.addToDeletedMapAndSave(entry);
		NoteEntry.saveDeletedMap(NoteEntry.loadDeletedMapIfNull());
		return entry;
	}

	private ActivityController<RollNoteActivity> openBin() {
		// The recycle-bin title string serves as the extra's key; true asks the main activity to
		// show the bin instead of a folder.
		return startMain(new Intent(ctx, RollNoteActivity.class)
				.putExtra(ctx.getString(R.string.SETTINGS_TITLE_RECYCLE_BIN), true), 1000);
	}

	private static RecycleBinFragment fragment(RollNoteActivity activity) {
		return (RecycleBinFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void recycleBinRestoresDeletesAndEmpties() throws Exception {
		// An empty file is enough, because the test only checks that a permanent delete removes
		// it.
		File image = new File(ctx.getFilesDir(), "photo.jpg");
		new FileOutputStream(image).close();
		deleted("work note", "", "Work", 1500000000000L);
		deleted("photo note", image.getPath(), "Home", 1500000060000L);

		ActivityController<RollNoteActivity> bin = openBin();
		RecycleBinFragment fragment = fragment(bin.get());
		ListView list = fragment.getEntryListView();
		List<String> shown = texts(fragment.getNoteEntryAdapter().getEntryList());
		// Four rows: the two deleted notes plus the two tutorial rows shown on this first opening.
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(shown.containsAll(Arrays.asList("work note", "photo note",
				ctx.getString(R.string.TUTORIAL_RESTORE), ctx.getString(R.string.TUTORIAL_DELETE_PERMANENTLY))));

		// Right: back into its own folder.
		swipe(list, shown.indexOf("work note"), true);
		idle(600);
		// The row leaves the bin, and the note is saved in Work, the folder it was deleted from.
		assertFalse(texts(fragment.getNoteEntryAdapter().getEntryList()).contains("work note"));
		assertEquals("[work note]", texts(NoteEntry.getSavedNoteEntries("Work")).toString());
		assertTrue(RollNoteActivity.itemHasBeenRestored);

		// Left: gone for good, with its image file.
		shown = texts(fragment.getNoteEntryAdapter().getEntryList());
		swipe(list, shown.indexOf("photo note"), false);
		idle(600);
		// Only the two tutorial rows remain.
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(texts(fragment.getNoteEntryAdapter().getEntryList()).contains("photo note"));
		assertFalse(image.exists());

		// Leaving the bin saves what it still holds: the tutorial rows.
		bin.pause();
		assertEquals(2, NoteEntry.getDeletedNoteEntries().size());
		bin.resume();

		// The delete-all image empties the adapter at once; after the screen is destroyed, the
		// stored deleted list is empty too.
		bin.get().findViewById(R.id.deleteallimg).performClick();
		assertEquals(0, list.getAdapter().getCount());
		bin.pause().stop().destroy();
		assertTrue(NoteEntry.getDeletedNoteEntries().isEmpty());

		// The tutorial rows come only the first time; delete-all by its label too.
		deleted("again", "", "Home", 1500000120000L);
		bin = openBin();
		assertEquals("[again]", texts(fragment(bin.get()).getNoteEntryAdapter().getEntryList()).toString());
		// Recreated (e.g. turned), the screen keeps one delete-all bar: its layout and that bar.
		bin.recreate();
		idle(1000);
		assertEquals(2, ((ViewGroup) bin.get().findViewById(android.R.id.content)).getChildCount());
		bin.get().findViewById(R.id.deletealltxt).performClick();
		assertEquals(0, fragment(bin.get()).getEntryListView().getAdapter().getCount());
	}

	@Test
	public void tipsAndTricksShowsSevenTips() {
		TipsAndTricksActivity activity = Robolectric.buildActivity(TipsAndTricksActivity.class).setup().get();
		idle(1000);
		ListView list = (ListView) activity.findViewById(R.id.example_swipe_lv_list);
		// Seven tips; the loop below checks only rows that are laid out, each through its edittext
		// child.
		assertEquals(7, list.getAdapter().getCount());
		int[] tips = { R.string.TIPS_TRICKS_1, R.string.TIPS_TRICKS_2, R.string.TIPS_TRICKS_3, R.string.TIPS_TRICKS_4,
				R.string.TIPS_TRICKS_5, R.string.TIPS_TRICKS_6, R.string.TIPS_TRICKS_7 };
		for (int i = 0; i < list.getChildCount(); i++)
			assertEquals(ctx.getString(tips[i]),
					((EditText) list.getChildAt(i).findViewById(R.id.edittext)).getText().toString());
		// The rows bind to the end: the last step lightens the screen behind them.
		assertEquals(0xffdddddd, ((ColorDrawable) activity.getMainDrawerLayout().getBackground()).getColor());
	}
}
