/*
 * Callback that receives the selected list item's sync-type string and its index.
 */
package com.gallelor.qwicknote.interfaces;

public interface CustomShareDialogListener {
	public void onListItemSelected(String selectedSyncTypeString, int which);
}
