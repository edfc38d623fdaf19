package com.gallelor.qwicknote.customviews;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallelor.qwicknote.RollNoteActivity;

/**
 * Settings dialog with a seek bar for the notes' text size. The size is stored as an int under the
 * preference's key ("SEEKBAR_VALUE") when the positive button is pressed.
 */
public class SeekBarPreference extends DialogPreference {

	/** Same default as App.readOutPreferences. */
	private static final int DEFAULT_SIZE = 20;
	private static final int MIN_SIZE = 10;
	private static final int MAX_SIZE = 40;

	private SeekBar mSeekBar;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 10, 10, 10);

		final TextView valueText = new TextView(getContext());
		mSeekBar = new SeekBar(getContext());
		// SeekBar starts at 0, so the progress is the size less MIN_SIZE.
		mSeekBar.setMax(MAX_SIZE - MIN_SIZE);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				valueText.setText("" + (progress + MIN_SIZE));
				valueText.setTextSize(progress + MIN_SIZE);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		int size = getPersistedInt(DEFAULT_SIZE);
		mSeekBar.setProgress(size - MIN_SIZE);
		valueText.setText("" + size);
		valueText.setTextSize(size);

		layout.addView(valueText);
		layout.addView(mSeekBar);
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			int size = mSeekBar.getProgress() + MIN_SIZE;
			if (callChangeListener(size)) {
				// The settings listeners refresh the summary from the stored value.
				persistInt(size);
				RollNoteActivity.textSizeHasBeenChanged = true;
			}
		}
	}
}
