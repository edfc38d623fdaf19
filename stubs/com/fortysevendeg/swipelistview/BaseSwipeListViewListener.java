/*
 * Stand-in written for this project for the swipelistview library (com.fortysevendeg.swipelistview),
 * which no registry serves. Only what the app's callers use.
 */
package com.fortysevendeg.swipelistview;

/**
 * Hears what a SwipeListView's rows do; every callback is empty, override what is needed.
 */
public class BaseSwipeListViewListener {

	/** A swipe on the row at position has started; action is the swipe action of that side. */
	public void onStartOpen(int position, int action, boolean right) {
	}

	/** The row's front view has moved to x (its horizontal translation). */
	public void onMove(int position, float x) {
	}

	/** The row has been revealed to the right (toRight) or to the left. */
	public void onOpened(int position, boolean toRight) {
	}

	/** An opened row starts closing; right tells the side it was opened to. */
	public void onStartClose(int position, boolean right) {
	}

	/** An opened row has closed. */
	public void onClosed(int position, boolean fromRight) {
	}

	/** Rows have been swiped away, highest position first. */
	public void onDismiss(int[] reverseSortedPositions) {
	}

	/** A tap, not a swipe, on the front view of a closed row. */
	public void onClickFrontView(int position) {
	}

	/** A tap, not a swipe, on the back view of an opened row. */
	public void onClickBackView(int position) {
	}

	/** The adapter's data has changed. */
	public void onListChanged() {
	}
}
