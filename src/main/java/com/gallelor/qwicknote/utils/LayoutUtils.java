package com.gallelor.qwicknote.utils;

import android.util.Log;
import android.view.View;
import android.widget.ListView;

public abstract class LayoutUtils {

	/**
	 * Get the real list position from an adapter position, that can be used to index ListView data structure. 
	 * @param nFakePosition adapter position 
	 * @param listView target ListView
	 * @return real position of the list item, that can be used to index ListView data structure.
	 */
	public static int getListViewRealIdx( int nFakePosition, ListView listView) {
		// The first visible position is offset by the header views count.
		int firstVisiblePos = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
		return nFakePosition - firstVisiblePos;
	}
	
	/**
	 * Get the View of a list position from an adapter position.
	 * @param nFakePosition adapter position 
	 * @param listView target ListView
	 * @return child view at desired position or null.
	 */
	public static View getChildAtListViewRealPosition( int nFakePosition, ListView listView) {
		// Usually not a good idea calling this function directly, 
		// you have to take care of 3 main cases:
		//	 1. header (getView(0))
		//	 2. real list items (getView(nPos))
		//	 3. footer (getView(getCount()-1))
  		int firstVisiblePos = listView.getFirstVisiblePosition();
		int wantedChild = nFakePosition  - firstVisiblePos;
		// Say that you want to get the view for ListView position 1
		//  and you as currently on top visible is 0 (firstVisItem = 0);
		// You can see that you want the second visible item in ListView
		//  (so counting from 0 you want child number 1)
		// _____
		// |   | 0
		// |___|
		// |___| 1 <- we want this one
		// |   | 2
				
		// If the item is not visible
		if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
			Log.w( "NoteFragment", "Unable to get view for desired position, because it's not being displayed on screen.");
		}
		// Finally we get the view
		return listView.getChildAt(wantedChild);
	}
}
