package com.gallelor.qwicknote.model;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.gallelor.qwicknote.listadapters.RollNoteListAdapter;

/**
 * Mirrors the EditText text into the NoteEntry. In checklist entries, Enter inserts a bulleted
 * line. setEntry and setEditText must be called before any text change.
 */
public class CustomTextWatcher implements TextWatcher {

	private NoteEntry entry = null;
	private EditText eText = null;

	// used to avoid endless recursion in case of mistake with text watchers
	private boolean isAutoEdit = false;
	private boolean isNewLine = false;
	private int origLength = 0;

	@Override
	public void afterTextChanged(Editable s) {
		// A selection end of 0 is not recorded, so the previous stored value stays.
		if (eText.getSelectionEnd() > 0) {
			RollNoteListAdapter.textSelection = eText.getSelectionEnd();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

		// During an auto edit the watcher detaches itself, except for the checklist newline case.
		if (!isAutoEdit) {
			entry.setItemText(eText.getText().toString());
		} else {
			if (!isNewLine || !entry.isCheckList()) {
				eText.removeTextChangedListener(this);
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!isAutoEdit) {
			eText.requestFocus();

			// if the user clicked new line on here we will add automaticly the
			// bullet and stay on the line, bullet only in the checklist item
			if (entry.isCheckList()) {

				// This is captured only once, on the first change while it is still below 1.
				if (origLength < 1) {
					origLength = eText.length();
				}

				// grows
				if (s.subSequence(start, start + count).length() - 1 >= 0) {

					// if we have \n at the end of the string add a bullet

					if (s.length() > 0
							&& s.subSequence(start, start + count).toString()
									.substring(s.subSequence(start, start + count).length() - 1)
									.equalsIgnoreCase("\n")) {

						// Flags are set before setText because setText fires these callbacks
						// again.
						isAutoEdit = true;
						isNewLine = true;
						eText.setText(s.toString());

						// Replaces the typed newline, the last inserted character, with five
						// characters. With count 1 at start 10, they fill 10–14 and the caret lands
						// at 15, after the bullet.
						eText.getText().replace(start + count - 1, start + count, "\n\n \u25A0 ");
						eText.setSelection(start + count + 4);

						entry.setItemText(eText.getText().toString());
						isAutoEdit = false;
						isNewLine = false;
					} else {
						isNewLine = false;
						entry.setItemText(eText.getText().toString());
					}

				} else { // shrinks
					isNewLine = false;
					entry.setItemText(eText.getText().toString());
				}

			} else {
				entry.setItemText(eText.getText().toString());
			}
		} else {
			if (!isNewLine || !entry.isCheckList()) {
				eText.removeTextChangedListener(this);
			}
		}
	}

	public void setEntry(NoteEntry entry) {
		this.entry = entry;
	}

	/**
	 * Flags are reset so a watcher reused for another EditText starts clean.
	 */
	public void setEditText(EditText eText) {
		this.eText = eText;
		isAutoEdit = false;
		isNewLine = false;
	}

	public boolean isAutoEdit() {
		return isAutoEdit;
	}

	public void setAutoEdit(boolean isAutoEdit) {
		this.isAutoEdit = isAutoEdit;
	}

}
