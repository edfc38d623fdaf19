/*
 * Robolectric tests that save notes to Home as a returning user, start the main screen and swipe
 * rows with TestSupport.swipe (a down, a move and an up event across the row). Left swipes are
 * checked against the recycle bin, the undo bar added as the content frame's last child, and its
 * timeout. Right swipes open the row's back view. Its copy, attach, share, reminder, important and
 * move buttons are then checked through the clipboard, started intents, dialogs, widget broadcasts
 * and drawer state. Statics are reset before each test so caches from one test do not leak into
 * the next.
 */
package com.gallelor.qwicknote;

import static com.gallelor.qwicknote.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gallelor.qwicknote.fragments.NoteFragment;
import com.gallelor.qwicknote.model.AttachedFile;
import com.gallelor.qwicknote.model.NoteEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Swiping a note on the main screen left (recycle bin, undo) and right (its actions). */
@RunWith(RobolectricTestRunner.class)
public class SwipeTest {

	/**
	 * Used for expected strings and for the clipboard and package manager services.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		resetStatics();
	}

	/** Saves the notes to the Home folder (newest last), skips the tutorials and starts the main screen. */
	private RollNoteActivity start(String... texts) {
		NoteEntry[] notes = new NoteEntry[texts.length];
		for (int i = 0; i < texts.length; i++)
			notes[i] = new NoteEntry(texts[i], "", 1500000000000L + i * 60000L);
		return start(notes);
	}

	/**
	 * The String overload passes a NoteEntry array, so Java picks this overload and not itself
	 * again.
	 */
	private RollNoteActivity start(NoteEntry... notes) {
		returningUser();
		save("Home", notes);
		return startMain(null, 2000).get();
	}

	@Test
	public void swipeLeftMovesNoteToRecycleBinAndUndoBringsItBack() {
		RollNoteActivity activity = start("alpha", "beta", "gamma");
		NoteFragment fragment = activity.getNoteFragment();
		// Taken from the adapter, because display order is newest first and not save order;
		// indexOf finds "beta" wherever it lands.
		List<String> before = texts(fragment.getNoteEntryAdapter().getEntryList());
		swipe(fragment.getEntryListView(), before.indexOf("beta"), false);
		idle(300);

		assertEquals(2, fragment.getEntryListView().getAdapter().getCount());
		assertFalse(texts(fragment.getNoteEntryAdapter().getEntryList()).contains("beta"));
		List<NoteEntry> deleted = NoteEntry.getDeletedNoteEntries();
		assertEquals("[beta]", texts(deleted).toString());
		// The binned note keeps its folder and gets a positive deletion time.
		assertEquals("Home", deleted.get(0).getFolderName());
		assertTrue(deleted.get(0).getDeletedTimeInMillis() > 0);

		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		// The undo bar is taken to be the last child added to the content frame, with the undo
		// button as its first child.
		ViewGroup undoBar = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
		assertEquals(ctx.getString(R.string.UNDO), ((TextView) undoBar.getChildAt(0)).getText().toString());
		undoBar.getChildAt(0).performClick();
		idle(300);
		// Undo puts the note back at its former place, so the whole list equals the earlier
		// snapshot, and the bin is empty again.
		assertEquals(before, texts(fragment.getNoteEntryAdapter().getEntryList()));
		assertTrue(NoteEntry.getDeletedNoteEntries().isEmpty());
		assertEquals(-1, content.indexOfChild(undoBar));

		// Without undo the bar leaves after 3.2 s and the note stays in the bin.
		swipe(fragment.getEntryListView(), 0, false);
		idle(300);
		// The new bar is fetched again before waiting, since the first one was removed by undo.
		undoBar = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
		// Together with the 300 ms already idled, this passes the bar's 3.2 s lifetime.
		idle(3200);
		assertEquals(-1, content.indexOfChild(undoBar));
		// The swiped row 0 ("gamma") stays out: two notes remain and the bin holds one.
		assertEquals(2, fragment.getNoteEntryAdapter().getCount());
		assertEquals(1, NoteEntry.getDeletedNoteEntries().size());
	}

	@Test
	public void swipeRightOpensTheRowActions() {
		RollNoteActivity activity = start("alpha", "beta");
		NoteFragment fragment = activity.getNoteFragment();
		ListView list = fragment.getEntryListView();
		int pos = texts(fragment.getNoteEntryAdapter().getEntryList()).indexOf("beta");
		swipe(list, pos, true);
		idle(300);
		// getChildAt counts only visible children, so the first visible position is subtracted.
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		EditText open = (EditText) row.findViewById(R.id.edittextopen);
		assertEquals(View.VISIBLE, open.getVisibility());
		assertEquals("beta", open.getText().toString());
		assertEquals(pos, fragment.getOpenedItemIdx());

		// Copy puts the note's text on the clipboard.
		row.findViewById(R.id.backViewCopyImg).performClick();
		ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("beta", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// Attach asks for any openable file.
		row.findViewById(R.id.backViewAttachImg).performClick();
		// Attach starts its chooser for a result, so it is read from the for-result queue and not
		// the plain one.
		Intent attach = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, attach.getAction());
		assertEquals("*/*", attach.getType());
		// Share of a text note sends its text.
		row.findViewById(R.id.backViewShareImg).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("beta", share.getStringExtra(Intent.EXTRA_TEXT));
		// The reminder opens the date and time dialog.
		row.findViewById(R.id.backViewAlarmImg).performClick();
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		// Text edited in the open row is kept when important closes it; widgets are told.
		open.setText("beta edited");
		row.findViewById(R.id.backViewImportantImg).performClick();
		idle(600);
		NoteEntry entry = fragment.getNoteEntryAdapter().getEntryList().get(pos);
		assertTrue(entry.isImportant());
		assertEquals("beta edited", entry.getItemText());
		assertEquals(-1, fragment.getOpenedItemIdx());
		// Any APPWIDGET_UPDATE broadcast aimed at WidgetUpdater is enough. The |= keeps a match
		// once found.
		boolean widgetsTold = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			widgetsTold |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
					&& WidgetUpdater.class.getName().equals(i.getComponent().getClassName());
		assertTrue(widgetsTold);

		// Move to folder: the folders drawer opens in pick mode.
		swipe(list, pos, true);
		idle(300);
		row = list.getChildAt(pos - list.getFirstVisiblePosition());
		row.findViewById(R.id.backViewEditImg).performClick();
		idle(500);
		assertTrue(activity.isInFolderPickMode());
		// The drawer slides as frames are drawn: draw one after the slide's time, then let it settle.
		drawFrame(activity);
		idle(100);
		assertTrue(activity.getMainDrawerLayout().isDrawerOpen(GravityCompat.END));
	}

	@Test
	public void noteSwipedAwayInASearchStaysAwayWhenTheSearchCloses() throws Exception {
		RollNoteActivity activity = start("alpha", "beta", "gamma");
		NoteFragment fragment = activity.getNoteFragment();
		// The left drawer item at position 4 is clicked before the search field is used. The test
		// relies on that item opening search.
		clickLeft(activity, 4, 600);
		// Uppercase "BE" still finds "beta", so the filter ignores case.
		fragment.getSearchEditText().setText("BE");
		// Thread.sleep gives real time to filtering that idling the looper alone does not finish.
		// The loop ends once one note is shown, or after 100 rounds.
		for (int i = 0; i < 100 && fragment.getNoteEntryAdapter().getCount() != 1; i++) {
			Thread.sleep(20);
			idle(10);
		}
		assertEquals("[beta]", texts(fragment.getNoteEntryAdapter().getEntryList()).toString());
		swipe(fragment.getEntryListView(), 0, false);
		idle(300);
		// Closing the search brings back the full list without the binned note.
		fragment.mSearchView.findViewById(R.id.search_close_btn).performClick();
		idle(300);
		assertEquals("[gamma, alpha]", texts(fragment.getNoteEntryAdapter().getEntryList()).toString());
		assertEquals("[beta]", texts(NoteEntry.getDeletedNoteEntries()).toString());
	}

	@Test
	public void shareOfANoteWithFilesLetsTheUserSendTheFiles() {
		// One attached file, a PDF content URI, is what makes the share offer its file option.
		NoteEntry note = new NoteEntry("with file", "", 1500000000000L);
		note.getAttachedFiles().add(new AttachedFile("content://docs/report.pdf", "application/pdf"));
		returningUser();
		save("Home", note);
		ActivityController<RollNoteActivity> c = startMain(null, 2000);
		// A second app that takes shared text, so the app asks rather than sending straight away.
		ResolveInfo other = new ResolveInfo();
		other.activityInfo = new ActivityInfo();
		other.activityInfo.packageName = "org.example.mail";
		other.activityInfo.name = "org.example.mail.Send";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain"), other);

		// Turned while the choice is open: the recreated screen drops it, as it has no note.
		swipe(c.get().getNoteFragment().getEntryListView(), 0, true);
		idle(300);
		row(c.get(), 0, R.id.backViewShareImg).performClick();
		// recreate replaces the activity, so later steps take the new instance from c.get().
		c.recreate();
		idle(2000);
		// The tag "list" names the share choice, and null shows it was not restored.
		assertNull(c.get().getSupportFragmentManager().findFragmentByTag("list"));
		RollNoteActivity activity = c.get();
		ListView list = activity.getNoteFragment().getEntryListView();
		swipe(list, 0, true);
		idle(300);
		list.getChildAt(0).findViewById(R.id.backViewShareImg).performClick();
		idle(100);
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		// For this note the file option is shown and the image option is hidden.
		assertEquals(View.VISIBLE, choice.findViewById(R.id.radiosharefile).getVisibility());
		assertEquals(View.GONE, choice.findViewById(R.id.radioshareimg).getVisibility());
		((RadioButton) choice.findViewById(R.id.radiosharefile)).setChecked(true);
		ok(choice, 100);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		// Sharing the files sends ACTION_SEND_MULTIPLE, with the note's text and the attachment
		// URIs in EXTRA_STREAM.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		assertEquals("with file", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("[content://docs/report.pdf]", sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());
	}
}
