/*
 * Shows the notes of the activity's last viewed folder in a swipeable list and handles editing,
 * alarms, sharing, attachments, importance and deletion with undo from each row's back view.
 * onCreateView loads and sorts the folder's saved entries, wraps them in a RollNoteListAdapter,
 * and attaches a ListFilterTextWatcher holding that adapter to the text field of the activity's
 * SearchView. An anonymous swipe listener keeps the views and entry of the row being opened, and
 * openedItemIdx records its position for the icon click handlers. Row heights are captured before
 * list changes and reapplied later by resetListViewItemHeights. onDestroyView detaches the watcher
 * from the search field, which belongs to the activity.
 */
package com.gallelor.qwicknote.fragments;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import animation.ObjectAnimator;

import com.gallelor.qwicknote.AlarmManagerBroadcastReceiver;
import com.gallelor.qwicknote.App;
import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.RollNoteActivity;
import com.gallelor.qwicknote.WidgetUpdater;
import com.gallelor.qwicknote.customviews.ChooseWhatToShareDialog;
import com.gallelor.qwicknote.customviews.EditTextFocusLayout;
import com.gallelor.qwicknote.listadapters.RollNoteListAdapter;
import com.gallelor.qwicknote.model.ListFilterTextWatcher;
import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.utils.LayoutUtils;
import com.gallelor.qwicknote.utils.OSUtils;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import view.ViewHelper;

/**
 * 
 * Displays the entries of the current folder via a SwipeListView.
 *
 */
@SuppressWarnings("unchecked")
@SuppressLint("NewApi")
public class NoteFragment extends Fragment implements
		SearchView.OnQueryTextListener {
	/**
	 * Right swipes reveal the row's back view with action icons; left swipes dismiss the row,
	 * which onDismiss turns into a deletion with undo.
	 */
	private SwipeListView swipelistview;
	/**
	 * Entries loaded from storage for the current folder, sorted and handed to the adapter; the
	 * undo handlers re-sort this list after re-adding an entry.
	 */
	private List<NoteEntry> itemData;
	private RollNoteListAdapter adapter;
	/**
	 * Replaced in onCreateView by the list returned from adapter.getEntryList(), so getEntryList
	 * hands out the adapter's list and not this initial empty one.
	 */
	private List<NoteEntry> entryList = new ArrayList<NoteEntry>();
	/**
	 * Passed to the activity's setAlarmFromDateTime when the alarm icon of an open row is clicked.
	 */
	private AlarmManagerBroadcastReceiver alarm;
	/**
	 * Position in the adapter's list of the row whose back view is open, or -1 when none is; set
	 * in onOpened, reset in onClosed, and read by the alarm, share and important handlers.
	 */
	private int openedItemIdx = -1;
	/**
	 * Shared with RollNoteActivity: taken from the activity, or created here and stored back on it
	 * when the activity has none yet.
	 */
	public SearchView mSearchView;
	private TextView searchEditText;
	private String folderName = "";
	private ListFilterTextWatcher watcher;
	/**
	 * Set by the share handler before a share dialog opens; isSharingImage is true only when the
	 * opened entry's image path is longer than 4 characters.
	 */
	public boolean isSharingImage = false, isSharingFile = false;

	/**
	 * sorts a list of NoteEntry
	 * @param entries  the entries to be sorted
	 * @param asc boolean:  true if sorted ascending, false otherwise
	 */
	private void sortAscending(List<NoteEntry> entries, boolean asc){
		// Ascending order is NoteEntry's natural ordering; descending is that result reversed, so
		// entries that compare equal also end up in reversed relative order.
		Collections.sort(entries);
		if (!asc)Collections.reverse(entries);
	}

	/**
	 * initializes the contents of this fragment, and important variables (itemData
	 * and adapter...)
	 * 
	 * @param inflater layout inflater
	 * @param container 
	 * @param savedInstanceState the saved state (unused)
	 * @return the View for this fragment
	 */
	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Builds the list, the search wiring and the swipe handling; the adapter is only set on
		// the list at the end, after all listeners are attached.
		View rootView = inflater.inflate(R.layout.fragment_note, container,
				false);
		// Default folder name; the next assignment from the activity's last viewed folder replaces
		// it.
		this.folderName = getActivity().getResources().getString(
				R.string.HOME_FOLDER);
		swipelistview = (SwipeListView) rootView
				.findViewById(R.id.example_swipe_lv_list);
		itemData = new ArrayList<NoteEntry>();
		folderName = ((RollNoteActivity) getActivity()).getLastViewedFolderName();
		// The saved entries are added into itemData, so the adapter works on itemData rather than
		// on the list returned here.
		ArrayList<NoteEntry> entryList = NoteEntry.getSavedNoteEntries(folderName);
		itemData.addAll(entryList);
		mSearchView = ((RollNoteActivity) getActivity()).mSearchView;
		// With no SearchView on the activity, a hidden one is created and stored there so later
		// fragment instances reuse it; otherwise only the text field is looked up, and only if
		// this fragment has none yet.
		if (mSearchView == null) {
			mSearchView = new SearchView((RollNoteActivity)getActivity());
			searchEditText = (TextView) mSearchView
					.findViewById(R.id.search_src_text);
			searchEditText.setText("");
			((RollNoteActivity) getActivity()).mSearchView = mSearchView;
			mSearchView.setVisibility(View.INVISIBLE);			
		} else if (searchEditText == null)
		  searchEditText = (TextView) mSearchView
					.findViewById(R.id.search_src_text);
		searchEditText.setTextColor(Color.BLACK);
		swipelistview.setTextFilterEnabled(false);
		swipelistview.setCacheColorHint(Color.TRANSPARENT);
		ImageView imView = (ImageView)mSearchView.findViewById(R.id.search_close_btn);
		// The close button clears the query, hides the search view and rebuilds the adapter over
		// adapter.orig, so the unfiltered entries are shown again; the watcher is then pointed at
		// the new adapter so further typing acts on the list in view.
		imView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Removes any padding that was applied to the list while searching.
				swipelistview.setPadding(0, 0, 0, 0);
				searchEditText.setText("");
				mSearchView.setVisibility(View.GONE);	
				ArrayList<NoteEntry> filteredListFromAdapter = (ArrayList<NoteEntry>)adapter
						.getEntryList();	
				Iterator<?> iterator = adapter.orig.iterator();
				while (iterator.hasNext()){
					NoteEntry entry = (NoteEntry)iterator.next();		
					for (NoteEntry filteredEntry : filteredListFromAdapter) {
						if (filteredEntry.getCreationTimeMillis() == entry.getCreationTimeMillis())
							entry = filteredEntry;					
					}
					
				}
				adapter = new RollNoteListAdapter(getActivity(), adapter.orig,
						swipelistview);
				swipelistview.setAdapter(adapter);
				watcher.setAdapter( adapter);
			}
		});
		// Sorting happens before the adapter is built so the first display already follows the
		// ascending or descending preference.
		sortAscending(itemData, App.get().prefsSortAscending);
		alarm = new AlarmManagerBroadcastReceiver();
		adapter = new RollNoteListAdapter(getActivity(), itemData, swipelistview);
		// Keeps a reference to the adapter's list, the same list the swipe handlers read and
		// modify.
		setEntryList(adapter.getEntryList());
		setupSearchView();
		watcher = new ListFilterTextWatcher();
		watcher.setAdapter(adapter);
		// Every text change in the search field goes to the watcher, which holds the current
		// adapter.
		searchEditText.addTextChangedListener(watcher);
		swipelistview.setSwipeMode(SwipeListView.SWIPE_MODE_BOTH);
		swipelistview.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_DISMISS);
		swipelistview.setSwipeActionRight(SwipeListView.SWIPE_ACTION_REVEAL);
		swipelistview.setAnimationTime(220);
		swipelistview.setSwipeOpenOnLongPress(false);
		swipelistview.setSwipeCloseAllItemsWhenMoveList(true);
		swipelistview.setItemsCanFocus(true);
		// A selected row lets its children take focus, and its EditText becomes the sticky field
		// of the EditTextFocusLayout; with nothing selected the list takes focus before its
		// children again.
		swipelistview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				parent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
				EditText editText = (EditText) adapter.getView(position, view, parent).findViewById(R.id.edittext);
				EditTextFocusLayout edFocusLayout = (EditTextFocusLayout)getView().findViewById(R.id.editTextFocusLayout);
				edFocusLayout.sticky = editText;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			}
		});
		// The fields below describe one row at a time: onStartOpen fills them from the row being
		// swiped right, and onOpened and onClosed reuse them, so the icon handlers act on the last
		// row that started opening to the right.
		swipelistview.setSwipeListViewListener(new BaseSwipeListViewListener() {
			
			private ImageView editImg = null,
					alarmImg = null, shareImg = null, attachImg = null, 
					importantImg = null, copyImg = null;
			private NoteEntry openedEntry;
			private EditText editTextOpen = null;
			private View parentView = null, backView = null;
			private boolean swipingRight = true;
			// Sized from the child count when the listener is created; replaced by fresh snapshots
			// in onStartOpen, onStartClose and onDismiss.
			int[] heights = new int[swipelistview.getChildCount()];
			
			// Opens the right drawer in folder pick mode so the user can choose a destination
			// folder; while that mode is on, onClosed does not write the edit field back into the
			// entry.
			private View.OnClickListener editOnClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((RollNoteActivity) getActivity()).getMainDrawerLayout().openDrawer(
							Gravity.RIGHT);
					((RollNoteActivity) getActivity()).setInFolderPickMode(true);
					Toast.makeText(getActivity(),
							getResources().getString(R.string.CHOOSE_FOLDER),
							Toast.LENGTH_LONG).show();
				}
			};
		
			private View.OnClickListener attachOnClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
					intentBrowseFiles.setType("*/*");
					intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);
					intentBrowseFiles.addCategory(Intent.CATEGORY_DEFAULT);
					getActivity().startActivityForResult(intentBrowseFiles,
							RollNoteActivity.RESULT_ATTACHMENT);	
				}
			};
			
			// Looks the entry up by openedItemIdx, so it relies on a row being open, which holds
			// between onOpened and onClosed.
			private View.OnClickListener alarmOnClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((RollNoteActivity) getActivity()).setAlarmFromDateTime(
							alarm, adapter.getEntryList().get(openedItemIdx));
				}
			};
			
			// Four cases: image path longer than 4 characters plus attachments opens the choice
			// dialog with true; image only opens it with false; attachments without image opens it
			// with true; neither calls the activity's showShareDialog. For example, a path of 5
			// characters and no attachments sets isSharingImage to true and passes false.
			private View.OnClickListener shareOnClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (openedEntry.getPathToImageFile() != null
							&& openedEntry.getPathToImageFile().length() > 4) {
						isSharingImage = true;
						if (openedEntry.getAttachedFiles() != null
								&& openedEntry.getAttachedFiles().size() > 0)
							ChooseWhatToShareDialog.show(
									getActivity(),
									openedEntry,
									openedItemIdx,
									getResources()
											.getString(R.string.SHARE_CHOISE_TITLE),
									true);
						else
							ChooseWhatToShareDialog
									.show(getActivity(),
											openedEntry,
											openedItemIdx,
											getResources().getString(R.string.SHARE_CHOISE_TITLE),
											false);
					} else {
						isSharingImage = false;
						if (openedEntry.getAttachedFiles() != null
								&& openedEntry.getAttachedFiles().size() > 0)
							ChooseWhatToShareDialog
									.show(getActivity(),
											openedEntry,
											openedItemIdx,
											getResources()
													.getString(R.string.SHARE_CHOISE_TITLE),
											true);
						else if (openedEntry.getPathToImageFile() == null
								|| openedEntry.getPathToImageFile().length() <= 4
								|| openedEntry.getAttachedFiles() == null
								|| openedEntry.getAttachedFiles().size() == 0) {
							isSharingImage = false;
							((RollNoteActivity) getActivity()).showShareDialog(
									openedEntry, openedItemIdx);
						}
					}	
				}
			};
			
			// Toggles the importance of the entry at openedItemIdx and closes the row; on
			// Honeycomb and later it then asks all WidgetUpdater widgets to refresh.
			private View.OnClickListener importantOnClickListener = new View.OnClickListener() {
				
				@Override
				@SuppressLint("NewApi")
				public void onClick(View v) {
					if (adapter.getEntryList().get(openedItemIdx)
							.isImportant()) {
						adapter.getEntryList().get(openedItemIdx)
								.setImportant(false);	
					} else
						adapter.getEntryList().get(openedItemIdx)
								.setImportant(true);
					swipelistview.closeOpenedItems();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						Intent intent = new Intent(getActivity(),
								WidgetUpdater.class);
						// Sends an APPWIDGET_UPDATE broadcast to WidgetUpdater carrying every one
						// of its widget ids, then marks each widget's entry list data as changed
						// so collection widgets reload their rows.
						intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
						AppWidgetManager manager = AppWidgetManager
								.getInstance(getActivity());
						int[] ids = manager
								.getAppWidgetIds(new ComponentName(
										getActivity(),
										WidgetUpdater.class));
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
								ids);
						// The same ids are also put under the receiver's own extra key.
						intent.putExtra("roll1NoteK3y", ids);
						getActivity().sendBroadcast(intent);
						int[] widgetIDs = AppWidgetManager.getInstance(getActivity())
								.getAppWidgetIds( new ComponentName(getActivity(), WidgetUpdater.class));
						 for (int widgetID : widgetIDs) {
					           AppWidgetManager.getInstance(getActivity()).notifyAppWidgetViewDataChanged(widgetID, R.id.widgetentrylist);
					        }
					}
				}
			};	

			@Override
			@SuppressLint("NewApi")
			public void onOpened(int position, boolean toRight) {
				// Acts only when no other row is already open and the position still lies within
				// the adapter's list, which can shrink after dismissals.
				if (!swipelistview.isHasAlreadyOpenedItem() && adapter.getEntryList().size() > position)
				{			
					// Animates the back view from the offset and alpha set during the drag in
					// onMove back to rest over 50 ms.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && backView != null)
					{
						ObjectAnimator anim = ObjectAnimator.ofFloat(backView, "translationX", backView.getTranslationX(), 0f);
						anim.setDuration(50);
						anim.start();
						ObjectAnimator animAlpha = ObjectAnimator.ofFloat(backView, "alpha", backView.getAlpha(), 1.0f);
						animAlpha.setDuration(50);
						animAlpha.start();
					}
					// The drawer stays locked closed while a row is open, so horizontal swipes act
					// on the row; onClosed unlocks it.
					openedEntry = adapter.getEntryList().get(position);
					((RollNoteActivity) getActivity()).getMainDrawerLayout()
							.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					setOpenedItemIdx(position);
					// editImg is null when onStartOpen found no row view; the open position is
					// still recorded, but no icons are bound. copyImg is checked on its own since
					// the row layout may lack it.
					if (editImg != null) {
						editImg.setOnClickListener(editOnClickListener);
						attachImg.setOnClickListener(attachOnClickListener);
						alarmImg.setOnClickListener(alarmOnClickListener);
						shareImg.setOnClickListener(shareOnClickListener);
						importantImg.setOnClickListener(importantOnClickListener);
						swipelistview.setHasAlreadyOpenedItem(true);
						editImg.setVisibility(View.VISIBLE);
						alarmImg.setVisibility(View.VISIBLE);
						shareImg.setVisibility(View.VISIBLE);
						attachImg.setVisibility(View.VISIBLE);
						importantImg.setVisibility(View.VISIBLE);
						if (copyImg != null)
							copyImg.setVisibility(View.VISIBLE);
						editTextOpen.setVisibility(View.VISIBLE);
						// The edit field shows the entry's text at the preferred size; onClosed
						// writes the edited text back.
						editTextOpen.setTextSize(App.get().prefsTextSize);
						editTextOpen.setText(openedEntry.getItemText());
					}
					// Reapplies the heights snapshotted in onStartOpen once the reveal has changed
					// the layout.
					resetListViewItemHeights(heights);
				}
			}
				
		@Override
		public void onClosed(final int position, final boolean fromRight) {
				swipelistview.scrollBy(0,1);
				((RollNoteActivity) getActivity()).getMainDrawerLayout()
						.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				// Hides the back view controls and clears the open index before saving the edit
				// field's text into the entry at the closing position; the bounds check covers a
				// list that shrank while the row was open.
				if (editImg != null) {
					editImg.setVisibility(View.GONE);
					shareImg.setVisibility(View.GONE);
					alarmImg.setVisibility(View.GONE);
					attachImg.setVisibility(View.GONE);
					importantImg.setVisibility(View.GONE);
					if (copyImg != null)
						copyImg.setVisibility(View.GONE);
					editTextOpen.setVisibility(View.GONE);
					setOpenedItemIdx(-1);
					if (!((RollNoteActivity) getActivity())
							.isInFolderPickMode()) {
						String editText = editTextOpen.getText().toString();
						if (position < adapter.getEntryList().size()) {
							adapter.getEntryList().get(position)
									.setItemText(editText);
							editTextOpen.setText("");
						}
					}
				}
				// These run even when no icons were bound, so the open flag is always cleared and
				// the list redrawn.
				swipelistview.setHasAlreadyOpenedItem(false);
				getNoteEntryAdapter().notifyDataSetChanged();
		}
	
		@Override
		public void onListChanged() {
		}

		@Override
		public void onMove(int position, float x) {
			// Fades and slides the back view with the drag. With width 1080 and 100 dp equal to
			// 300 px, x = 540 gives alpha 0.6 × 540 / 1080 = 0.3 and translation 540 − (1080 −
			// 300) = −240; the offset reaches 0 at x = 780.
			if (backView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{		
				ViewHelper.setAlpha(backView,0.6f * x/App.get().width);
				ViewHelper.setTranslationX(backView,x-(App.get().width - OSUtils.getDip(getActivity(),100)));
			}
		}
		
		@Override
		public void onStartOpen(int position, int action, boolean right) {
			// Snapshots each visible child's height so resetListViewItemHeights can restore it
			// after the reveal alters the layout.
			heights = new int[swipelistview.getChildCount()];
			for (int i = 0; i < swipelistview.getChildCount(); i++) {
				heights[i] = swipelistview.getChildAt(i).getHeight();
			}
			Log.d("swipe", String.format("onStartOpen %d - action %d",
					position, action));
			// For right swipes, the row view is found through LayoutUtils by its list position,
			// and its icons and edit field are cached for onOpened and onClosed; on Honeycomb and
			// later the back view starts fully transparent at zero offset so onMove can fade and
			// slide it in.
			if (right) {
				swipingRight = true;
				parentView = LayoutUtils.getChildAtListViewRealPosition(
						position, swipelistview);
				if (parentView != null) {
					editImg = (ImageView) parentView
							.findViewById(R.id.backViewEditImg);
					alarmImg = (ImageView) parentView
							.findViewById(R.id.backViewAlarmImg);
					shareImg = (ImageView) parentView
							.findViewById(R.id.backViewShareImg);
					attachImg = (ImageView) parentView
							.findViewById(R.id.backViewAttachImg);
					copyImg = (ImageView) parentView
							.findViewById(R.id.backViewCopyImg);
					importantImg = (ImageView) parentView
							.findViewById(R.id.backViewImportantImg);
					editTextOpen = (EditText) parentView
							.findViewById(R.id.edittextopen);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						backView = parentView.findViewById(R.id.back);
						ViewHelper.setAlpha(backView, 0.0f);
						ViewHelper.setTranslationX(backView,0);
						editImg.setVisibility(View.VISIBLE);
						alarmImg.setVisibility(View.VISIBLE);
						shareImg.setVisibility(View.VISIBLE);
						attachImg.setVisibility(View.VISIBLE);
						importantImg.setVisibility(View.VISIBLE);
						if (copyImg != null)
							copyImg.setVisibility(View.VISIBLE);
						editTextOpen.setVisibility(View.VISIBLE);
					}
				}
			} else
				swipingRight = false;
			getEntryListView().setDescendantFocusability(
					ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}

		@Override
		public void onStartClose(int position, boolean right) {
			heights = new int[swipelistview.getChildCount()];
			for (int i = 0; i < swipelistview.getChildCount(); i++) {
			}
			Log.d("swipe", String.format("onStartClose %d", position));
			// The flag is inverted for closing: closing from the right leaves swipingRight false,
			// as a left swipe would.
			if (right)
				swipingRight = false;
			else
				swipingRight = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && backView != null)
				backView.setVisibility(View.GONE);
			getEntryListView().setDescendantFocusability(
					ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}

		@Override
		public void onClickFrontView(int position) {
		}
	
		@Override
		public void onClickBackView(int position) {
		}

		@Override
		public void onDismiss(int[] reverseSortedPositions) {
			// Handles only the first entry of reverseSortedPositions, only for left swipes, and
			// only when that position is within the displayed list.
			if (!swipingRight
					&& reverseSortedPositions[0] < adapter.getEntryList()
							.size()) {heights = new int[swipelistview.getChildCount()];
							for (int i = 0; i < swipelistview.getChildCount(); i++) {
								heights[i] = swipelistview.getChildAt(i)
										.getHeight();
							}
				((RollNoteActivity) getActivity()).recentlyDeletedEntry = adapter
								.getEntryList().get(reverseSortedPositions[0]);
						
						// The undo bar is a RelativeLayout added at the bottom of the activity's
						// content frame: a semi-transparent grey strip with the undo text and a 52
						// dp icon aligned to the right.
						final FrameLayout frame = (FrameLayout) getActivity().findViewById(
						android.R.id.content);
						final RelativeLayout undoRel = new RelativeLayout(
								getActivity());
						RelativeLayout.LayoutParams undoRelParams  = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.BOTTOM;
						undoRel.setLayoutParams(undoRelParams);
						undoRel.setGravity(Gravity.BOTTOM);
						undoRel.setBackgroundColor(Color.parseColor("#aa444444"));
						ImageView undoImg = new ImageView(getActivity());
						RelativeLayout.LayoutParams undoImgParams = new RelativeLayout.LayoutParams(
								OSUtils.getDip(getActivity(), 52),
								OSUtils.getDip(getActivity(), 52));
						undoImgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
						undoImgParams.rightMargin = 20;
						undoImg.setLayoutParams(undoImgParams);
						undoImg.setImageResource(R.drawable.undo);
						TextView undoTxt = new TextView(
								getActivity());
						undoTxt.setTextColor(Color.parseColor("#dddddd"));						
						undoTxt.setTextSize(23);
						undoTxt.setGravity(Gravity.CENTER);
						undoTxt.setPadding(15, OSUtils.getDip(getActivity(), 12), 0, 0);
						undoTxt.setText(getActivity().getResources().getString(R.string.UNDO));
						undoRel.addView(undoTxt);
						undoRel.addView(undoImg);
						// Icon and text run the same undo: the entry stashed on the activity is
						// added back to adapter.orig, itemData is re-sorted, the list refreshes,
						// the entry is removed from the deleted store, the stash is cleared and
						// the bar removed. The null check makes a second tap do nothing.
						undoImg.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										if (((RollNoteActivity) getActivity()).recentlyDeletedEntry != null) {
											adapter.orig
													.add(((RollNoteActivity) getActivity()).recentlyDeletedEntry);
											sortAscending(itemData,
													App.get().prefsSortAscending);
											resetListViewItemHeights(heights);
											adapter.notifyDataSetChanged();
											removeEntryFromDeletedEntries(((RollNoteActivity) getActivity()).recentlyDeletedEntry);
											((RollNoteActivity) getActivity()).recentlyDeletedEntry = null;
											frame.removeView(undoRel);
										}	
									}
								});
						undoTxt.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (((RollNoteActivity) getActivity()).recentlyDeletedEntry != null) {
									adapter.orig
											.add(((RollNoteActivity) getActivity()).recentlyDeletedEntry);
									sortAscending(itemData,
											App.get().prefsSortAscending);
									resetListViewItemHeights(heights);
									adapter.notifyDataSetChanged();
									removeEntryFromDeletedEntries(((RollNoteActivity) getActivity()).recentlyDeletedEntry);
									((RollNoteActivity) getActivity()).recentlyDeletedEntry = null;
									frame.removeView(undoRel);
								}	
							}
						});
						frame.addView(undoRel,params);
						// The bar removes itself after 3.2 seconds; removing a view that is no
						// longer a child of the frame has no effect.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								frame.removeView(undoRel);
							}
						}, 3200);
						NoteEntry delEntry = adapter.getEntryList().get(
								reverseSortedPositions[0]);
						// Records when the entry was deleted and from which folder before it goes
						// into the deleted store.
						delEntry.setDeletedTimeInMillis(System.currentTimeMillis());
						delEntry.setFolderName(folderName);
						saveNoteToDeletedEntries(delEntry);
						// While the search view is visible, the entry is also removed from
						// adapter.orig; it is looked up through the displayed list, so this must
						// happen before the displayed list drops it.
						if (mSearchView.getVisibility() == View.VISIBLE && reverseSortedPositions[0] < adapter.orig.size()) {
							adapter.orig.remove(adapter.getEntryList().get(
									reverseSortedPositions[0]));
						}				
						if (reverseSortedPositions[0] < adapter.getEntryList().size()) {
							adapter.getEntryList().remove(
									reverseSortedPositions[0]);
						}
						// Hands the shortened list back to the adapter.
						adapter.setEntryList(adapter.getEntryList());	
						// simulated tap so the list view resets its swipe state after the removal
						MotionEvent touchEventDown = MotionEvent.obtain(
								SystemClock.uptimeMillis(),
								SystemClock.uptimeMillis(),
								MotionEvent.ACTION_DOWN, 0, 0, 0);
						MotionEvent touchEventMove = MotionEvent.obtain(
								SystemClock.uptimeMillis(),
								SystemClock.uptimeMillis(),
								MotionEvent.ACTION_MOVE, 0, 0, 0);
						MotionEvent touchEventUp = MotionEvent.obtain(
								SystemClock.uptimeMillis(),
								SystemClock.uptimeMillis(),
								MotionEvent.ACTION_UP, 0, 0, 0);						
						swipelistview.dispatchTouchEvent(touchEventDown);
						swipelistview.dispatchTouchEvent(touchEventMove);
						swipelistview.dispatchTouchEvent(touchEventUp);
						touchEventDown.recycle();
						touchEventMove.recycle();
						touchEventUp.recycle();						
						swipelistview.invalidateViews();
						// Heights are applied after 200 ms, snapshotted again from the shortened
						// list, and reapplied after 3.5 s, which is after the undo bar's 3.2 s
						// removal.
						resetListViewItemHeights(heights);
						adapter.notifyDataSetChanged();
						heights = new int[swipelistview.getChildCount()];
						for (int i = 0; i < swipelistview.getChildCount(); i++) 
							heights[i] = swipelistview.getChildAt(i).getHeight();
						new Handler().postDelayed(new Runnable() {
							public void run() {
								resetListViewItemHeights(heights);
							}
						}, 3500);
						
					}		
				}
			});
		swipelistview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// The search field is the activity's and outlives this fragment, so its watcher goes with
		// the view that added it.
		searchEditText.removeTextChangedListener(watcher);
		super.onDestroyView();
	}

/**
 * after a short delay, applies the given heights to the listview items
 * and then sets them back to wrap_content, so that no empty space remains
 * in an item after the list has changed
 * 
 * @param heights an array of the heights of each child (listview item)
 */
private void resetListViewItemHeights(final int[] heights) {
	// After 200 ms each visible child gets its recorded height, unless the index is beyond the
	// array or the value is 55, then goes back to WRAP_CONTENT. For heights {120, 55}, child 0 is
	// set to 120 and then wrapped, child 1 is only wrapped. Indices are child slots, not adapter
	// positions.
	new Handler().postDelayed(new Runnable() {
		public void run() {
			for (int i = 0; i < swipelistview.getChildCount(); i++) {
		      	View	wantedView = getEntryListView().getChildAt(i);				     
					AbsListView.LayoutParams paramsForNextView = (AbsListView.LayoutParams)wantedView.getLayoutParams();				
					if (i < heights.length && heights[i] != 55)
						paramsForNextView.height = heights[i];
					wantedView.setLayoutParams(paramsForNextView);
					wantedView.requestLayout();
					AbsListView.LayoutParams resetParams = (AbsListView.LayoutParams)wantedView.getLayoutParams();
					resetParams.height = AbsListView.LayoutParams.WRAP_CONTENT;
					wantedView.setLayoutParams(resetParams);
					wantedView.requestLayout();
				}						
			}
	}, 200);		
}
	
	private void setupSearchView() {
		// The search view is shown expanded, with no submit button, and shows the localized search
		// hint.
		mSearchView.setIconifiedByDefault(false);
		mSearchView.setSubmitButtonEnabled(false);
		mSearchView.setQueryHint(getActivity().getString(R.string.SEARCH_HERE));
	}

	/*
	 * registers searchview changes, but does not do anything...
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning true marks the change as handled; the list is updated through the watcher on
		// the text field, not here.
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView's default behavior.
		return false;
	}

	/**
	 * saves the entry that has been removed to the map / file of deleted
	 * entries. NoteEntries kept in the map represent recently deleted entries.
	 * 
	 * @param delEntry the entry to be added as deleted
	 */
	@SuppressWarnings("unchecked")
	private void saveNoteToDeletedEntries( NoteEntry delEntry) {
		// Both calls go through NoteEntry's static deleted-entry map; the second saves whatever
		// map loadDeletedMapIfNull returns.
		NoteEntry.addToDeletedMapAndSave(delEntry);
		NoteEntry.saveDeletedMap(NoteEntry.loadDeletedMapIfNull());
	}

	/**
	 * removes the entry, whose deletion has been undone, from the map of
	 * deleted entries, as well as the file where the map is saved.
	 * 
	 * @param entry the entry to be removed from the saved deleted entries
	 */
	@SuppressWarnings("unchecked")
	private void removeEntryFromDeletedEntries( NoteEntry entry) {
		// Mirrors saveNoteToDeletedEntries, taking the entry out of the same static map before it
		// is saved again.
		NoteEntry.removeFromDeletedMapAndSave(entry);
		NoteEntry.saveDeletedMap(NoteEntry.loadDeletedMapIfNull());
	}

	public ListFilterTextWatcher getWatcher() {
		return watcher;
	}

	public void setWatcher(ListFilterTextWatcher watcher) {
		this.watcher = watcher;
	}

	public TextView getSearchEditText() {
		return searchEditText;
	}

	public void setSearchEditText(TextView searchEditText) {
		this.searchEditText = searchEditText;
	}

	public SwipeListView getEntryListView() {
		return swipelistview;
	}

	public void setEntryListView(SwipeListView swListView) {
		this.swipelistview = swListView;
	}

	public List<NoteEntry> getEntryList() {
		// Returns the adapter's list captured in onCreateView, so changes made by the swipe
		// handlers are visible through it.
		return entryList;
	}

	public RollNoteListAdapter getNoteEntryAdapter() {
		return adapter;
	}

	public void setNoteEntryAdapter(RollNoteListAdapter adapter) {
		this.adapter = adapter;
	}

	public void setEntryList(List<NoteEntry> entries) {
		this.entryList = entries;
	}

	public int getOpenedItemIdx() {
		return openedItemIdx;
	}

	public void setOpenedItemIdx(int openedItemIdx) {
		// -1 means no row is open; other values must be valid positions in the adapter's list for
		// the icon handlers.
		this.openedItemIdx = openedItemIdx;
	}
}
