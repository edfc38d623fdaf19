/*
 * Shows the tips-and-tricks notes screen. onCreate sets a title-less window, the main layout and a
 * background color from preferences, installs a layout listener on the drawer root, then places a
 * TipsAndTricksFragment in the content frame. The listener compares the root view with the visible
 * window frame to tell when the soft keyboard opens or closes, and then moves and scrolls the
 * fragment's entry list. Keyboard state is shared through public static flags and the static
 * edText field, which onDestroy clears. Back finishes the activity, while the menu key and title
 * changes are swallowed.
 */
package com.gallelor.qwicknote;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gallelor.qwicknote.fragments.NoteFragment;
import com.gallelor.qwicknote.fragments.TipsAndTricksFragment;
import com.gallelor.qwicknote.interfaces.CustomShareDialogListener;
import com.gallelor.qwicknote.utils.OSUtils;
import com.gallelor.qwicknote.utils.PreferenceUtils;

public class TipsAndTricksActivity extends FragmentActivity implements CustomShareDialogListener {

	private DrawerLayout mDrawerLayout;

	public static boolean itemHasBeenRestored = false;

	public static boolean backgColorHasBeenChanged = false;

	public static boolean importantColorHasBeenChanged = false;

	public static boolean textSizeHasBeenChanged = false;

	public static boolean itemsHaveBeenRestored = false;

	public static boolean sortDirectionHasBeenChanged = false;

	/**
	 * Set true when the listener sees the keyboard open and false when it closes; the branch for a
	 * keyboard that stays open only scrolls while it is true.
	 */
	public static boolean isKeyboardUP = false;

	/**
	 * When non-null, its bottom edge sets the list's scroll position while the keyboard stays
	 * open; onDestroy sets it back to null.
	 */
	public static EditText edText = null;

	public SearchView mSearchView = null;

	private Fragment noteEntryFragment = null;

	public DrawerLayout getMainDrawerLayout() {
		return this.mDrawerLayout;
	}

	/**
	 * Stays false until onCreate has committed the fragment, and the keyboard-closed branch does
	 * nothing before then.
	 */
	private boolean init = false;

	public boolean isOpeningSearch = false;

	@Override
	public void onListItemSelected(String rowId, int sourceType) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must run before setContentView, because the framework rejects feature
		// requests once content has been added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		setTheme(R.style.DialogStyleLight_Custom);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		String color = PreferenceUtils.getBackgColorPreference(this);
		// Color.parseColor throws IllegalArgumentException if the stored preference is not a color
		// string it can parse.
		mDrawerLayout.setBackgroundColor(Color.parseColor(color));

		setListnerToRootView();

		initTipsAndTricksNoteEntryFragment();
		// The list exists once the keyboard has opened, so its closing may reset the list.
		init = true;
	}

	private View activityRootView = null;
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = null;

	private void initGlobalLayoutListener() {
		globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			private int previousHeightChangeValue = 0;
			// Copies the outer field when the listener is built, so setListnerToRootView must
			// assign activityRootView before calling initGlobalLayoutListener.
			public View activityRootView = TipsAndTricksActivity.this.activityRootView;
			long prevTimeChecked = System.currentTimeMillis();

			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {

				if (noteEntryFragment instanceof NoteFragment) {

					long nowTimeChecking = System.currentTimeMillis();

					Rect r = new Rect();

					activityRootView.getWindowVisibleDisplayFrame(r);

					// Height hidden by the keyboard. For example, a 1920 px root with a 1100 px
					// visible frame gives 820, which the 100 px threshold counts as open; a
					// difference under 100 counts as closed.
					int heightDiff = activityRootView.getRootView().getHeight() - r.height();

					// Keyboard just closed: the previous pass was at or over the threshold and
					// this one is under it.
					if (previousHeightChangeValue >= 100 && heightDiff < 100) {

						if (init) {
							TipsAndTricksActivity.this.isOpened = true;
							isKeyboardUP = false;
							LinearLayout.LayoutParams listViewParams = (LinearLayout.LayoutParams) ((NoteFragment) noteEntryFragment).getEntryListView().getLayoutParams();
							listViewParams.bottomMargin = 0;
							((NoteFragment) noteEntryFragment).getEntryListView().setLayoutParams(listViewParams);
							// With fewer than five entries, the list is scrolled back to its top.
							if (((NoteFragment) noteEntryFragment).getEntryList().size() < 5) {
								((NoteFragment) noteEntryFragment).getEntryListView().scrollTo(0, 0);
							}
						}

					}
					else {
						// Keyboard just opened: the previous pass was under the threshold and this
						// one is at or over it.
						if (previousHeightChangeValue < 100 && heightDiff >= 100) {

							TipsAndTricksActivity.this.isOpened = false;
							isKeyboardUP = true;

							LinearLayout.LayoutParams listViewParams = (LinearLayout.LayoutParams) ((NoteFragment) noteEntryFragment).getEntryListView().getLayoutParams();

							// The 300 margin and the scroll apply only when the margin is neither
							// 300 nor 0. In every case the margin ends at 0 after this block, so
							// only the scroll remains, leaving the focused view's bottom 52 dip
							// below the list's top.
							if (listViewParams.bottomMargin != 300) {
								if (listViewParams.bottomMargin != 0) {
									View currentFocus = getCurrentFocus();
									listViewParams.bottomMargin = 300;
									((NoteFragment) noteEntryFragment).getEntryListView().setLayoutParams(listViewParams);
									((NoteFragment) noteEntryFragment).getEntryListView().scrollTo(0, currentFocus.getBottom() - OSUtils.getDip(TipsAndTricksActivity.this, 52.0F));
								}
							}
							listViewParams.bottomMargin = 0;
							((NoteFragment) noteEntryFragment).getEntryListView().setLayoutParams(listViewParams);

						}
						else {
							// Keyboard still open across two passes. It acts only when the
							// difference is not exactly 300, more than 400 ms have passed since
							// the previous pass, and isKeyboardUP is set.
							if (previousHeightChangeValue >= 100 && heightDiff >= 100) {

								if (heightDiff != 300) {

									if (nowTimeChecking - prevTimeChecked > 400) {

										if (isKeyboardUP) {

											LinearLayout.LayoutParams listViewParams = (LinearLayout.LayoutParams) ((NoteFragment) noteEntryFragment).getEntryListView().getLayoutParams();
											if (listViewParams.bottomMargin != 300) {
												if (listViewParams.bottomMargin != 0) {
													listViewParams.bottomMargin = 300;
													((NoteFragment) noteEntryFragment).getEntryListView().setLayoutParams(listViewParams);
												}
											}
											if (edText != null) {
												((NoteFragment) noteEntryFragment).getEntryListView().scrollTo(0, edText.getBottom() - OSUtils.getDip(TipsAndTricksActivity.this, 52.0F));
											}
											listViewParams.bottomMargin = 0;
											((NoteFragment) noteEntryFragment).getEntryListView().setLayoutParams(listViewParams);
										}
									}
								}
							}
						}
					}

					// Saved for the next pass. prevTimeChecked is likewise stamped at the end of
					// each pass, so the 400 ms gap is measured between consecutive passes.
					previousHeightChangeValue = heightDiff;
					prevTimeChecked = System.currentTimeMillis();
				}
			}
		};

	}

	/**
	 * Must run after setContentView, since it looks up the drawer root and hands it to the
	 * listener.
	 */
	private void setListnerToRootView() {
		activityRootView = findViewById(R.id.drawer_layout);
		initGlobalLayoutListener();
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
	}

	/**
	 * Reuses an existing fragment instead of creating another; replace removes whatever
	 * content_frame held before.
	 */
	private void initTipsAndTricksNoteEntryFragment() {
		if (noteEntryFragment == null) {
			noteEntryFragment = new TipsAndTricksFragment();
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame, noteEntryFragment).commit(); // content_frame = main frame for content of all fragments
	}

	/**
	 * Ignores every title change.
	 */
	@Override
	public void setTitle(CharSequence title) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public NoteFragment getNoteFragment() {
		return (NoteFragment) noteEntryFragment;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the first back event finishes the activity, and repeats go to the superclass. The
		// menu key is consumed and opens nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			result = true;
		}

		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			result = true;
		}

		else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	static RollNoteActivity instance = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Static fields outlive the activity, so edText and instance are cleared here to drop
	 * references to it. System.gc only requests a collection.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		edText = null;
		activityRootView = null;
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * True after the keyboard has closed once init is set, and false after it opens.
	 */
	public boolean isOpened = false;
	boolean isInitA = false;
}
