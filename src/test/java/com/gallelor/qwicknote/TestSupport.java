package com.gallelor.qwicknote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.utils.PreferenceUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The pieces the test classes share: statics reset, a returning user, the main screen, notes and gestures. */
final class TestSupport {

	private TestSupport() {
	}

	/** Robolectric keeps statics between tests: clears the note caches and the main screen's and reminder service's flags. */
	static void resetStatics() {
		NoteEntry.cleanMapOfEntries();
		NoteEntry.cleanMapOfDeletedEntries();
		RollNoteActivity.itemHasBeenRestored = RollNoteActivity.itemsHaveBeenRestored = false;
		RollNoteActivity.sortDirectionHasBeenChanged = RollNoteActivity.checkBoxesToggled = false;
		RollNoteActivity.backgColorHasBeenChanged = RollNoteActivity.importantColorHasBeenChanged = false;
		RollNoteActivity.textSizeHasBeenChanged = RollNoteActivity.isSyncingWithGoogleTasks = false;
		RollNoteActivity.isSyncWithGoogleFinished = RollNoteActivity.isSyncWithDropboxFinished = false;
		RollNoteActivity.edText = null;
		NoteReminderService.bIsRunning = false;
	}

	/** A returning user: the main and the pro tutorial have been shown. */
	static void returningUser() {
		Context ctx = RuntimeEnvironment.getApplication();
		PreferenceUtils.saveInitEnabledPreference(ctx, true);
		PreferenceUtils.saveProTutorialShownPreference(ctx, true);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static Intent launchIntent() {
		Context ctx = RuntimeEnvironment.getApplication();
		return ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
	}

	/** Starts the main screen with the intent (null: a plain one) and idles through its delayed start-up. */
	static ActivityController<RollNoteActivity> startMain(Intent intent, long ms) {
		ActivityController<RollNoteActivity> main = Robolectric.buildActivity(RollNoteActivity.class, intent).setup();
		idle(ms);
		return main;
	}

	static NoteEntry note(String folder, String text, long created) {
		NoteEntry note = new NoteEntry(text, "", created);
		note.setFolderName(folder);
		return note;
	}

	/** Adds the notes to those saved in the folder, as a user's earlier sessions would have. */
	static void save(String folder, NoteEntry... notes) {
		ArrayList<NoteEntry> saved = NoteEntry.getSavedNoteEntries(folder);
		saved.addAll(Arrays.asList(notes));
		NoteEntry.saveFolder(saved, folder);
	}

	static List<NoteEntry> entries(RollNoteActivity a) {
		return a.getNoteFragment().getNoteEntryAdapter().getEntryList();
	}

	static List<String> texts(RollNoteActivity a) {
		return texts(entries(a));
	}

	static List<String> texts(List<NoteEntry> entries) {
		List<String> texts = new ArrayList<String>();
		for (NoteEntry e : entries)
			texts.add(e.getItemText());
		return texts;
	}

	/** The view with that id in the main list's row at pos. */
	static View row(RollNoteActivity a, int pos, int id) {
		return a.getNoteFragment().getEntryListView().getChildAt(pos).findViewById(id);
	}

	static void clickItem(ListView list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	static void clickLeft(Activity a, int pos) {
		clickItem((ListView) a.findViewById(R.id.left_drawer), pos);
	}

	static void clickLeft(Activity a, int pos, long ms) {
		clickLeft(a, pos);
		idle(ms);
	}

	/** Drags the row at pos more than a quarter of the list's width to the right or to the left. */
	static void swipe(ListView list, int pos, boolean right) {
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f, w = list.getWidth();
		float x0 = right ? w / 16 : w * 15 / 16, x1 = right ? w * 13 / 16 : w * 3 / 16;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y, 0));
	}

	/** Robolectric lays out but never draws; each frame drawn lets the drawers slide on. */
	static void drawFrame(Activity a) {
		View decor = a.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Presses the dialog's OK (positive) button, then idles ms. */
	static void ok(Dialog d, long ms) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(ms);
	}

	/** Taps the settings row of the preference with this key. */
	static Preference clickPref(PreferenceFragment f, String key) {
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey())) {
				list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
				idle(300);
				return (Preference) a.getItem(i);
			}
		}
		fail("no preference " + key);
		return null;
	}

	/** Every view of that type under v, in layout order. */
	static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v))
			out.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				views(((ViewGroup) v).getChildAt(i), type, out);
		return out;
	}
}
