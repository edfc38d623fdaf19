/*
 * Shows a fixed list of seven tips from string resources, using the same layout and adapter as the
 * recycle bin list but with swiping turned off. onCreateView builds the entries, locks the host
 * activity's drawer closed, sets a focus listener and a swipe listener whose callbacks are all
 * empty, and attaches the adapter. The host must be a TipsAndTricksActivity, because getActivity()
 * is cast to it.
 */
package com.gallelor.qwicknote.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.TipsAndTricksActivity;
import com.gallelor.qwicknote.listadapters.RollNoteListAdapter;
import com.gallelor.qwicknote.model.NoteEntry;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.List;

public class TipsAndTricksFragment  extends Fragment {

	
	/**
	 * Entries passed to the adapter; holds only the tips built in onCreateView.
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
		// Stores the list reference as is; onCreateView passes the adapter's list here.
		this.entryList = entries;
	}

	
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_note, container,
				false);

		swipelistview = (SwipeListView) rootView
				.findViewById(R.id.example_swipe_lv_list);

		itemData = new ArrayList<NoteEntry>();



		// Local list shadowing the entryList field. Each tip gets an empty image path and the
		// current time, and no sort is applied, so itemData holds the tips in the order 1 to 7.
		ArrayList<NoteEntry> entryList = new ArrayList<NoteEntry>();
		entryList.add(new NoteEntry(getResources().getString(R.string.TIPS_TRICKS_1), "", System
				.currentTimeMillis()));
		entryList.add(new NoteEntry(getResources().getString(R.string.TIPS_TRICKS_2), "", System
				.currentTimeMillis()));
		entryList.add(new NoteEntry(getResources().getString(R.string.TIPS_TRICKS_3), "", System
				.currentTimeMillis()));
		entryList.add(new NoteEntry(getResources().getString(R.string.TIPS_TRICKS_4), "", System
				.currentTimeMillis()));
		entryList.add(new NoteEntry(getResources().getString(R.string.TIPS_TRICKS_5), "", System
				.currentTimeMillis()));
		entryList.add(new NoteEntry(getResources().getString(R.string.TIPS_TRICKS_6), "", System
				.currentTimeMillis()));
		entryList.add(new NoteEntry(getResources().getString(R.string.TIPS_TRICKS_7), "", System
				.currentTimeMillis()));
		
		// Lock the drawer
		((TipsAndTricksActivity) getActivity()).getMainDrawerLayout()
		.setDrawerLockMode(
				DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		itemData.addAll(entryList);

		
		adapter = new RollNoteListAdapter(getActivity(), itemData, swipelistview);
		this.setEntryList(adapter.getEntryList());

		// With swipe mode NONE the rows are not swiped open or dismissed, so the empty listener
		// below has no swipe outcome to handle.
		swipelistview.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);


		swipelistview.setAnimationTime(220); // Animation time

		swipelistview.setSwipeOpenOnLongPress(false); // enable or disable
														// SwipeOpenOnLongPress

		swipelistview.setSwipeCloseAllItemsWhenMoveList(true);

		// Same focus handling as the recycle bin: the selected row's EditText takes focus, and
		// focus returns to the list when nothing is selected.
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

		// Every callback is empty, so swipe events change neither the list nor the view state.
		swipelistview
				.setSwipeListViewListener(new BaseSwipeListViewListener() {

					@Override
					public void onOpened(int position, boolean toRight) {
						
					}

					@Override
					public void onClosed(int position, boolean fromRight) {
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
					}

					@Override
					public void onStartClose(int position, boolean right) {
					}

					@Override
					public void onClickFrontView(int position) {

					}

					@Override
					public void onClickBackView(int position) {
					}

					@Override
					public void onDismiss(int[] reverseSortedPositions) {
					}

				});

		// Attached after both listeners are set, then notified so the list draws the tips.
		swipelistview.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		return rootView;
	}



}
