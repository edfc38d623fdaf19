package com.gallelor.qwicknote.customviews;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.RollNoteActivity;
import com.gallelor.qwicknote.utils.PreferenceUtils;

import java.util.Locale;

/**
 * Settings dialog for picking a colour with red, green and blue sliders (and alpha when enabled)
 * over a preview. The colour is stored as an int under the preference's key when the positive
 * button is pressed. For the important colour key it also raises
 * RollNoteActivity.importantColorHasBeenChanged.
 */
public class ColorPickerPreference extends DialogPreference {

	private boolean mAlphaSliderEnabled = false;
	/** Alpha, red, green and blue, in that order. */
	private SeekBar[] mSliders = new SeekBar[4];

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Gives the colour as "#AARRGGBB", for example 0xffccbca5 gives "#ffccbca5".
	 */
	public static String convertToARGB(int color) {
		return String.format(Locale.US, "#%08x", color);
	}

	public void setAlphaSliderEnabled(boolean enable) {
		mAlphaSliderEnabled = enable;
	}

	private boolean isImportantColor() {
		return getContext().getResources().getString(R.string.SETTINGS_KEY_CHANGE_IMPORTANT_COLOR).equals(getKey());
	}

	private int getPickedColor() {
		return Color.argb(mSliders[0].getProgress(), mSliders[1].getProgress(),
				mSliders[2].getProgress(), mSliders[3].getProgress());
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 10, 10, 10);

		// Starts from the colour the app uses now: the important colour is read back as an int,
		// the theme colour as its "#AARRGGBB" text.
		int color = isImportantColor() ? PreferenceUtils.getImportantColorPreference(getContext())
				: Color.parseColor(PreferenceUtils.getBackgColorPreference(getContext()));
		final View preview = new View(getContext());
		preview.setBackgroundColor(color);
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80));

		int[] parts = {Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
		for (int i = 0; i < mSliders.length; i++) {
			mSliders[i] = new SeekBar(getContext());
			mSliders[i].setMax(255);
			mSliders[i].setProgress(parts[i]);
			mSliders[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					preview.setBackgroundColor(getPickedColor());
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Without the alpha slider the colour keeps its alpha.
			if (i > 0 || mAlphaSliderEnabled) {
				layout.addView(mSliders[i]);
			}
		}
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			int color = getPickedColor();
			if (callChangeListener(color)) {
				persistInt(color);
				if (isImportantColor()) {
					RollNoteActivity.importantColorHasBeenChanged = true;
				}
			}
		}
	}
}
