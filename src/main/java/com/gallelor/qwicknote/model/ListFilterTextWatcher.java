package com.gallelor.qwicknote.model;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

/**
 * Filters the list adapter with the search text on every change. setAdapter must be called
 * before any text change.
 */
public class ListFilterTextWatcher implements TextWatcher {

	private ArrayAdapter<?> adapter = null;

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The adapter's own filter decides what matches.
		adapter.getFilter().filter(s);
	}

	public void setAdapter(ArrayAdapter<?> adapter) {
		this.adapter = adapter;
	}

}
