/*
 * Shows notes from the recycle bin in a swipeable list, plus a bar over the top of the screen that
 * empties the whole bin. onCreateView loads the deleted entries, adds two tutorial rows on the
 * first visit, sorts them and hands them to a RollNoteListAdapter. Opening a row with a right
 * swipe restores the entry into its folder. A left swipe dismisses the row and deletes its image
 * file. The delete-all clicks and both swipe outcomes all edit the adapter's list and then notify
 * it. Row heights are captured when a swipe starts and re-applied 200 ms later through
 * resetListViewItemHeights.
 */
package com.gallelor.qwicknote.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.RollNoteActivity;
import com.gallelor.qwicknote.listadapters.RollNoteListAdapter;
import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.utils.Logger;
import com.gallelor.qwicknote.utils.OSUtils;
import com.gallelor.qwicknote.utils.PreferenceUtils;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Covers the delete-all bar, which is inflated with a null parent because it is attached to the
 * activity's content frame afterwards.
 */
@SuppressLint("InflateParams")
public class RecycleBinFragment  extends Fragment {

	
	/**
	 * Working list the adapter is built from: the deleted entries plus any tutorial rows, sorted
	 * before the adapter is created.
	 */
	private List<NoteEntry> itemData;
	
	private SwipeListView swipelistview;

	/**
	 * Main list of data to keep track of
	 */
	private List<NoteEntry> entryList = new ArrayList<NoteEntry>();

	/**
	 * List adapter
	 */
	private RollNoteListAdapter adapter;

	/**
	 * The item index that has currently been opened
	 */
	private int openedItemIdx = -1;

	/**
	 * The delete-all bar added to the activity's content frame, removed again with the view.
	 */
	private View deleteAllBar;
	
	
	/**
	 * @return the SwipeListView
	 */
	public SwipeListView getEntryListView() {
		return swipelistview;
	}


	/**
	 * @return the entryList
	 */
	public List<NoteEntry> getEntryList() {
		return entryList;
	}

	/**
	 * @return the note entry adapter
	 */
	public RollNoteListAdapter getNoteEntryAdapter() {
		return adapter;
	}

	/**
	 * @param entries
	 *            the entryList to set
	 */
	public void setEntryList(List<NoteEntry> entries) {
		// Stores the given list reference as is; onCreateView passes the adapter's list here, so
		// getEntryList returns whatever list the adapter reported.
		this.entryList = entries;
	}

	/**
	 * @return the openedItemIdx
	 */
	public int getOpenedItemIdx() {
		return openedItemIdx;
	}

	/**
	 * @param openedItemIdx
	 *            the openedItemIdx to set
	 */
	public void setOpenedItemIdx(int openedItemIdx) {
		this.openedItemIdx = openedItemIdx;
	}
	
	/**
	 * Sorts the list in ascending order of the time and date each item was
	 * created
	 * 
	 * @param list
	 */
	private void sortAscending(List<NoteEntry> list) {
		// Sorts by NoteEntry's natural ordering and then reverses it, so the result is the
		// opposite of compareTo order; both steps work in place on the passed list.
		Collections.sort(list);
		Collections.reverse(list);
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_note, container,
				false);

		swipelistview = (SwipeListView) rootView
				.findViewById(R.id.example_swipe_lv_list);

		itemData = new ArrayList<NoteEntry>();

		// Local list that shadows the entryList field; only its contents reach itemData below.
		ArrayList<NoteEntry> entryList = NoteEntry.getDeletedNoteEntries();

		// Tutorial rows are added only while the preference is false, and the preference is set to
		// true right away, so they appear on the first visit only. Their image path is empty, so
		// neither delete-all nor dismiss tries to delete a file for them.
		if (!PreferenceUtils
				.getRecycleBinTurorialShownPreference(getActivity())) {
			entryList.add(new NoteEntry(getActivity().getResources()
					.getString(R.string.TUTORIAL_RESTORE), "", System
					.currentTimeMillis()));
			entryList.add(new NoteEntry(getActivity().getResources()
					.getString(R.string.TUTORIAL_DELETE_PERMANENTLY), "", System
					.currentTimeMillis()));
			PreferenceUtils.saveRecycleBinTurorialShownPreference(getActivity(),
					true);
		}

		// Lock the drawer
		((RollNoteActivity) getActivity()).getMainDrawerLayout()
		.setDrawerLockMode(
				DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		itemData.addAll(entryList);
		
		/*
		 * Delete all view
		 */
		FrameLayout frame = (FrameLayout) getActivity().findViewById(
				android.R.id.content);
		// Inflated without a parent and added to the activity's content frame rather than to
		// rootView, so the bar sits over the fragment's layout. onDestroyView takes it out again.
		RelativeLayout view = (RelativeLayout) inflater.inflate(
				R.layout.recyclebintoplayout, null);
		// Kept so onDestroyView can detach this bar; otherwise each new view would add another bar
		// to the content frame.
		deleteAllBar = view;
		view.setGravity(Gravity.TOP);
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP;
		frame.addView(view, params);
		ImageView deleteAllImg = (ImageView) view.findViewById(R.id.deleteallimg);
		// Empties the bin: for each adapter entry whose image path is longer than five characters
		// the file is deleted and the result logged, then the adapter's list is cleared and the
		// adapter notified.
		deleteAllImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Iterator<NoteEntry> iterator = adapter.getEntryList().iterator();
				while (iterator.hasNext()) {
					NoteEntry noteEntry = iterator.next();

					if (noteEntry.getPathToImageFile().length() > 5) {
						File imgFile = new File(noteEntry
								.getPathToImageFile());
						// delete file
						boolean deleteStatus = imgFile.delete();
						Logger.dbg("NoteFragment", "Image deletion status: "
								+ deleteStatus);
					}
				}

				adapter.getEntryList().clear();
				adapter.notifyDataSetChanged();
			}

		});
		
		TextView deleteAllTxt = (TextView) view.findViewById(R.id.deletealltxt);
		// Same handler as the icon, so a tap on either the image or the label clears the bin.
		deleteAllTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Iterator<NoteEntry> iterator = adapter.getEntryList().iterator();
				while (iterator.hasNext()) {
					NoteEntry noteEntry = iterator.next();

					if (noteEntry.getPathToImageFile().length() > 5) {
						File imgFile = new File(noteEntry
								.getPathToImageFile());
						// delete file
						boolean deleteStatus = imgFile.delete();
						Logger.dbg("NoteFragment", "Image deletion status: "
								+ deleteStatus);
					}
				}

				adapter.getEntryList().clear();
				adapter.notifyDataSetChanged();
			}

		});
		
		
		// Pads the list 50 dp at the top, converted to pixels for this device, so its first rows
		// sit below the delete-all bar overlaying the top of the content frame.
		getEntryListView().setPadding(0, OSUtils.getDip(getActivity(), 50.0F), 0, 0);

		// Sort the items ascending at start
		sortAscending(itemData);
		
		// Sorting ran just before this, so the adapter receives itemData already ordered.
		adapter = new RollNoteListAdapter(getActivity(), itemData, swipelistview);
		this.setEntryList(adapter.getEntryList());

		// A left swipe dismisses the row (handled in onDismiss); a right swipe reveals it, and
		// opening restores the entry (handled in onOpened).
		swipelistview.setSwipeMode(SwipeListView.SWIPE_MODE_BOTH);

		swipelistview.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_DISMISS);
		swipelistview.setSwipeActionRight(SwipeListView.SWIPE_ACTION_REVEAL);

		swipelistview.setAnimationTime(220); // Animation time

		swipelistview.setSwipeOpenOnLongPress(false); // enable or disable
														// SwipeOpenOnLongPress

		swipelistview.setSwipeCloseAllItemsWhenMoveList(true);

		// When a row is selected, children may take focus and the row's EditText gets it; getView
		// is called with the selected view as convertView to find that EditText. When nothing is
		// selected, the list takes focus before its children again.
		swipelistview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> listView, View view,
					int position, long id) {
				listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
				// Get the row view
				final View row = adapter.getView(position,
						view, listView);

				// Get the EditText
				EditText editText = (EditText) row.findViewById(R.id.edittext);
				editText.requestFocus();
			}

			@Override
			public void onNothingSelected(AdapterView<?> listView) {
				listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			}

		});

		swipelistview
				.setSwipeListViewListener(new BaseSwipeListViewListener() {

					

					// Entry being restored; set in onOpened before it is removed from the
					// adapter's list.
					private NoteEntry openedEntry;

					// Direction of the swipe in progress: copied from the right flag in
					// onStartOpen and inverted in onStartClose. onDismiss deletes only when it is
					// false.
					private boolean swipingRight = true;

					// Sized to the child count when the listener is created, which can be zero
					// before the adapter is set; each swipe start and each dismiss replaces it
					// with a fresh snapshot of the visible rows' heights.
					int[] heights = new int[swipelistview.getChildCount()];

					@Override
					public void onOpened(int position, boolean toRight) {

						
						// Acts only when no row is already marked open and the position lies
						// inside the adapter's list, so an out-of-range position does nothing.
						if (!swipelistview.isHasAlreadyOpenedItem()) {
							if (adapter.getEntryList().size() > position) {
								openedEntry = adapter.getEntryList().get(position);

								
								// Lock the drawer
								((RollNoteActivity) getActivity())
										.getMainDrawerLayout()
										.setDrawerLockMode(
												DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

								setOpenedItemIdx(position);
								swipelistview.setHasAlreadyOpenedItem(true);

								// Restoring appends the entry to the saved entries of its own
								// folder and saves that folder, then removes it from the bin list
								// at the opened index.
								ArrayList<NoteEntry> savedEntries = NoteEntry
										.getSavedNoteEntries(openedEntry
												.getFolderName());

								savedEntries.add(openedEntry);

								// Save the restored entry back into its
								// folder
								NoteEntry.saveFolder(savedEntries,
										openedEntry.getFolderName());
								
								adapter.getEntryList().remove(openedItemIdx);
								swipelistview.invalidateViews();
								adapter.setEntryList(adapter.getEntryList());
								// Save the map under the deleted-items name
								NoteEntry.saveMap(
										NoteEntry.loadMapIfNull(PreferenceUtils
												.getLastViewedFolderPreference(getActivity())),
										"delmap");

								
								// Re-applies the heights captured in onStartOpen once the removed
								// row is gone.
								resetListViewItemHeights(heights);

								// Static flag on RollNoteActivity recording that a restore
								// happened.
								RollNoteActivity.itemHasBeenRestored = true;
								adapter.notifyDataSetChanged();
								// Closes the revealed row; the opened index and the already-opened
								// flag stay set until onClosed runs.
								swipelistview.closeOpenedItems();

							}
						}
					}

					@Override
					public void onClosed(int position, boolean fromRight) {
						
						// Scrolls by one pixel, then clears the opened state so onOpened can act
						// on the next swipe, and redraws the rows.
						swipelistview.scrollBy(0, 1);
						setOpenedItemIdx(-1);
						swipelistview.setHasAlreadyOpenedItem(false);
						swipelistview.invalidateViews();
						getNoteEntryAdapter().notifyDataSetChanged();
						resetListViewItemHeights(heights);

					}

					@Override
					public void onListChanged() {
					}

					@Override
					public void onMove(int position, float x) {

					}

					@Override
					public void onStartOpen(int position, int action,
							boolean right) {
						// Snapshot of every visible row's height, indexed like getChildAt, for
						// resetListViewItemHeights to restore.
						heights = new int[swipelistview.getChildCount()];
						for (int i = 0; i < swipelistview.getChildCount(); i++) {
							heights[i] = swipelistview.getChildAt(i)
									.getHeight();
						}

						Log.d("swipe", String.format(
								"onStartOpen %d - action %d", position, action));
						if (right) {
							swipingRight = true;
						} else {
							swipingRight = false;
						}

						swipelistview
								.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
					}

					@Override
					public void onStartClose(int position, boolean right) {
						heights = new int[swipelistview.getChildCount()];
						for (int i = 0; i < swipelistview.getChildCount(); i++) {
							heights[i] = swipelistview.getChildAt(i)
									.getHeight();

						}
						Log.d("swipe", String.format("onStartClose %d",
								position));
						if (right) {
							swipingRight = false;
						} else {
							swipingRight = true;
						}

						// Same one-pixel scroll as in onClosed, done as the close starts.
						swipelistview.scrollBy(0, 1);

						swipelistview
								.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
					}

					@Override
					public void onClickFrontView(int position) {
						Log.d("swipe", String.format("onClickFrontView %d",
								position));

					}

					@Override
					public void onClickBackView(int position) {
						Log.d("swipe", String.format("onClickBackView %d",
								position));
					}

					@Override
					public void onDismiss(int[] reverseSortedPositions) {

						// Only a dismiss whose recorded direction is left (swipingRight false)
						// deletes anything; otherwise the callback does nothing.
						if (swipingRight == false) {
							heights = new int[swipelistview.getChildCount()];
							for (int i = 0; i < swipelistview.getChildCount(); i++) {
								heights[i] = swipelistview.getChildAt(i)
										.getHeight();

							}

							resetListViewItemHeights(heights);

							// Only the first dismissed position is used. The image path is read
							// before the entry is removed, since the removal shifts later entries
							// into that index.
							String path = adapter.getEntryList()
									.get(reverseSortedPositions[0])
									.getPathToImageFile();
							adapter.getEntryList().remove(
									reverseSortedPositions[0]);
							swipelistview.invalidateViews();

							// Get image file from path and delete it
							File imgFile = new File(path);
							// A path of five characters or fewer, such as a tutorial row's empty
							// path, counts as having no image.
							if (path != null && path.length() > 5) {
								// delete file
								boolean deleteStatus = imgFile.delete();
								Logger.dbg("NoteFragment",
										"Image deletion status: "
												+ deleteStatus);
							}

							adapter.setEntryList(adapter.getEntryList());

							adapter.notifyDataSetChanged();

						}

					}

				});

		// The adapter is attached only after both listeners are set.
		swipelistview.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		return rootView;
	}

	/**
	 * Removes the delete-all bar from the content frame it was added to in onCreateView, then lets
	 * the base class finish.
	 */
	@Override
	public void onDestroyView() {
		((ViewGroup) deleteAllBar.getParent()).removeView(deleteAllBar);
		super.onDestroyView();
	}
	
	/**
	 * Posts a restore of row heights 200 ms later on a new Handler. For each visible child, the
	 * snapshot height at the same index is applied unless it equals 55, and then the height is set
	 * to WRAP_CONTENT. Children at or beyond heights.length get only the WRAP_CONTENT step; for
	 * example, a 4-entry snapshot with 6 visible rows leaves rows 4 and 5 with just WRAP_CONTENT.
	 */
	private void resetListViewItemHeights(final int[] heights) {
		// Restore the item heights after
		// a small delay.
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < swipelistview.getChildCount(); i++) {
					View wantedView = swipelistview.getChildAt(i);

					AbsListView.LayoutParams params = (AbsListView.LayoutParams) wantedView.getLayoutParams();
					if (i < heights.length) {
						if (heights[i] == 55) {
							// Do nothing
						} else {
							params.height = heights[i];
						}

					}
					wantedView.setLayoutParams(params);
					wantedView.requestLayout();

					// Second pass on the same child, setting WRAP_CONTENT after the captured
					// height was applied, with another layout request.
					AbsListView.LayoutParams params2 = (AbsListView.LayoutParams) wantedView.getLayoutParams();
					params2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					wantedView.setLayoutParams(params2);
					wantedView.requestLayout();

				}

			}
		};
		handler.postDelayed(runnable, 200);
	}

}
