/*
 * Robolectric tests that drive the preferences screen through its list rows and dialogs, then
 * check that each choice reaches the notes list, the about screen or the preference helpers. A
 * test that needs the list saves two Home notes as a returning user, starts the main screen and
 * pauses it, then opens settings. Resuming the main screen afterwards is the step that lets it
 * pick up the new values. Dialogs are driven by finding their SeekBars or Spinner in the dialog's
 * decor view and pressing the positive button. The last test checks colour text and language rules
 * directly, with no screen.
 */
package com.gallelor.qwicknote;

import static com.gallelor.qwicknote.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.preference.DialogPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallelor.qwicknote.customviews.ColorPickerPreference;
import com.gallelor.qwicknote.fragments.PrefFragment;
import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.utils.PreferenceUtils;

import animation.ArgbEvaluator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen and about/contact. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Turns key resource ids into the strings that clickPref matches against preference keys, and
	 * resolves the expected texts.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Runs before each test, so note caches and main-screen flags left by an earlier test cannot
	 * change this one's list.
	 */
	@Before
	public void reset() {
		resetStatics();
	}

	/** Main screen over the Home notes "old" and "new" (the newer one important), tutorials seen. */
	private ActivityController<RollNoteActivity> startMain() {
		// With the tutorials marked as shown, no tutorial covers the list that the assertions
		// read.
		returningUser();
		// Created 60000 ms after "old", so the default order puts it at row 0 (see the first
		// assertion of the sort test), and being important it is the row that takes the important
		// colour.
		NoteEntry newer = new NoteEntry("new", "", 1500000060000L);
		newer.setImportant(true);
		save("Home", new NoteEntry("old", "", 1500000000000L), newer);
		// Pausing here means each test's later resume() is what runs the main screen's onResume
		// after the settings have changed.
		return TestSupport.startMain(null, 2000).pause();
	}

	/**
	 * Sets up the settings activity fully and idles 500 ms. It then takes the fragment that fills
	 * android.R.id.content, which is cast to PrefFragment.
	 */
	private static PrefFragment openSettings() {
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		idle(500);
		return (PrefFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * SeekBars in layout order. In the theme dialog, progresses 0xff, 0x20, 0x40, 0x60 on bars 0
	 * to 3 give the summary "#ff204060", so the order there is alpha, red, green, blue.
	 */
	private static List<SeekBar> bars(Dialog d) {
		return views(d.getWindow().getDecorView(), SeekBar.class, new ArrayList<SeekBar>());
	}

	@Test
	public void entriesOpenTheirScreens() {
		PrefFragment f = openSettings();
		// Each row pairs a preference key resource with the activity class that clicking it must
		// start.
		Object[][] entries = {{R.string.SETTINGS_KEY_RECYCLE_BIN, RollNoteActivity.class},
				{R.string.SETTINGS_KEY_DROPBOX, DropBoxSyncActivity.class},
				{R.string.SETTINGS_KEY_GOOGLE_TASKS, GoogleTasksSyncActivity.class},
				{R.string.SETTINGS_KEY_TIPS_AND_TRICKS, TipsAndTricksActivity.class},
				{R.string.SETTINGS_KEY_ABOUT_CONTACT, AboutContactActivity.class}};
		for (Object[] entry : entries) {
			clickPref(f, ctx.getString((Integer) entry[0]));
			// getNextStartedActivity removes the intent it returns, so each pass reads only the
			// intent started by its own click.
			Intent started = shadowOf(f.getActivity()).getNextStartedActivity();
			assertEquals(((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
			// The recycle bin is the main screen again, told apart by a true boolean extra whose
			// key is the recycle bin title string.
			if (entry[1] == RollNoteActivity.class)
				assertTrue(started.getBooleanExtra(ctx.getString(R.string.SETTINGS_TITLE_RECYCLE_BIN), false));
		}
		assertTrue(f.getActivity().isFinishing());
		// Checked after the loop: the pro row opens a store page through ACTION_VIEW instead of
		// one of the app's screens.
		clickPref(f, ctx.getString(R.string.SETTINGS_KEY_PRO_VERSION));
		Intent store = shadowOf(f.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("play.google.com", store.getData().getHost());
	}

	@Test
	public void textSizeReachesNotesAndSummary() {
		ActivityController<RollNoteActivity> main = startMain();
		PrefFragment f = openSettings();
		// This preference's key is the literal "SEEKBAR_VALUE", not a string resource.
		DialogPreference size = (DialogPreference) clickPref(f, "SEEKBAR_VALUE");
		bars(size.getDialog()).get(0).setProgress(20); // 10 + 20
		ok(size.getDialog(), 300);
		assertEquals("Text size: 30", size.getSummary().toString());

		main.resume();
		idle(1000);
		// The value has reached both the app-wide field and the text size of the first row's
		// EditText.
		assertEquals(30, App.get().prefsTextSize);
		assertEquals(30f, ((EditText) row(main.get(), 0, R.id.edittext)).getTextSize(), 0.01f);
	}

	@Test
	public void themeAndImportantColoursReachTheList() {
		ActivityController<RollNoteActivity> main = startMain();
		PrefFragment f = openSettings();
		// The theme colour preference's key is the literal "color2".
		DialogPreference theme = (DialogPreference) clickPref(f, "color2");
		List<SeekBar> argb = bars(theme.getDialog());
		int[] parts = {0xff, 0x20, 0x40, 0x60};
		for (int i = 0; i < 4; i++)
			argb.get(i).setProgress(parts[i]);
		ok(theme.getDialog(), 300);
		assertEquals("#ff204060", theme.getSummary().toString());
		DialogPreference important = (DialogPreference) clickPref(f, ctx.getString(R.string.SETTINGS_KEY_CHANGE_IMPORTANT_COLOR));
		List<SeekBar> rgb = bars(important.getDialog()); // no alpha slider: the alpha stays 0xff
		assertEquals(3, rgb.size());
		rgb.get(0).setProgress(0x10);
		rgb.get(1).setProgress(0x80);
		rgb.get(2).setProgress(0x30);
		ok(important.getDialog(), 300);

		main.resume();
		idle(1000);
		// Row 0 is the important "new" note and row 1 is "old". The important colour is the first
		// gradient colour, and the theme colour is the second. Sliders at 0x10, 0x80 and 0x30,
		// with the fixed alpha, give 0xff108030.
		int[] importantRow = ((GradientDrawable) row(main.get(), 0, R.id.front).getBackground()).getColors();
		int[] plainRow = ((GradientDrawable) row(main.get(), 1, R.id.front).getBackground()).getColors();
		assertEquals(0xff108030, importantRow[0]);
		assertEquals(0xff204060, plainRow[1]);
	}

	@Test
	public void sortCheckboxesNewNoteAndOrientationTakeEffect() {
		ActivityController<RollNoteActivity> main = startMain();
		assertEquals(Arrays.asList("new", "old"), texts(main.get()));
		assertEquals(View.GONE, row(main.get(), 0, R.id.checkbox).getVisibility());
		PrefFragment f = openSettings();
		// One click on each row flips it. The next assertions show the result: ascending order,
		// checkboxes shown, and portrait locked.
		for (int key : new int[] {R.string.SETTINGS_KEY_CHANGE_SORT_DIRECTION, R.string.SETTINGS_KEY_TURN_OFF_CHECKBOXES,
				R.string.SETTINGS_KEY_NEW_ENTRY_ON_START, R.string.SETTINGS_KEY_LOCK_ORIENTATION})
			clickPref(f, ctx.getString(key));

		main.resume();
		idle(1000);
		assertEquals(Arrays.asList("old", "new"), texts(main.get()));
		assertEquals(View.VISIBLE, row(main.get(), 0, R.id.checkbox).getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.get().getRequestedOrientation());

		// A fresh main screen shows three notes, one of them with empty text. That third note is
		// the one the new-note-on-start setting adds to the two saved notes.
		main.pause().stop().destroy();
		RollNoteActivity next = TestSupport.startMain(null, 2000).get();
		List<String> shown = texts(next);
		assertEquals(3, shown.size());
		assertTrue(shown.contains(""));
	}

	@Test
	public void germanChosenInSettingsShowsAfterResume() {
		ActivityController<RollNoteActivity> main = startMain();
		PrefFragment f = openSettings();
		DialogPreference language = (DialogPreference) clickPref(f, ctx.getString(R.string.PREFS_LANGUAGE));
		// The first Spinner in the language dialog. Its position 1 must be German for the later
		// assertion to hold.
		Spinner spinner = views(language.getDialog().getWindow().getDecorView(), Spinner.class, new ArrayList<Spinner>()).get(0);
		spinner.setSelection(1); // English, Deutsch, Español
		// Idles so the selection is handled before OK is pressed.
		idle(300);
		ok(language.getDialog(), 300);

		main.resume();
		idle(500);
		// After resume, the main screen's own resources return the German title.
		assertEquals("Sprache", main.get().getString(R.string.SETTINGS_TITLE_LANGUAGE));
	}

	@Test
	public void aboutContactShowsVersionAndContact() {
		// Gathers the text of every TextView on the about screen, so the check does not depend on
		// which view holds each text.
		AboutContactActivity about = Robolectric.buildActivity(AboutContactActivity.class).setup().get();
		List<String> shown = new ArrayList<String>();
		for (TextView tv : views(about.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>()))
			shown.add(tv.getText().toString());
		assertTrue(shown.containsAll(Arrays.asList(ctx.getString(R.string.app_name), "Version 1.0",
				ctx.getString(R.string.ABOUT_CONTACT))));
	}

	@Test
	public void colourTextAndLanguageRules() {
		// "#AARRGGBB" with leading zeros, as the list's substring(3) expects
		assertEquals("#ffccbca5", ColorPickerPreference.convertToARGB(0xffccbca5));
		assertEquals("#05000a0b", ColorPickerPreference.convertToARGB(0x05000a0b));
		// half way from opaque to transparent black is half alpha
		assertEquals(0x80000000, new ArgbEvaluator().evaluate(0.5f, 0xff000000, 0));
		// the important colour saved as text reads back as the int the list uses
		PreferenceUtils.saveImportantColorPreference(ctx, "#ff108030");
		assertEquals(0xff108030, PreferenceUtils.getImportantColorPreference(ctx));
		// a stored language is applied; an empty one selects English
		PreferenceUtils.saveLanguagePreference(ctx, "es");
		// checkLanguage re-reads the stored language, and the application's resources then return
		// the Spanish title.
		App.get().checkLanguage();
		assertEquals("Idioma", App.get().getString(R.string.SETTINGS_TITLE_LANGUAGE));
		PreferenceUtils.saveLanguagePreference(ctx, "");
		App.get().checkLanguage();
		assertEquals("Language", App.get().getString(R.string.SETTINGS_TITLE_LANGUAGE));
	}
}
