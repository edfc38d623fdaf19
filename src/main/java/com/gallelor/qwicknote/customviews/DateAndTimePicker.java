package com.gallelor.qwicknote.customviews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.gallelor.qwicknote.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialog with a date picker, a time picker, the repeat choice (0 once, 1 daily, 2 weekly, 3 every
 * 30 days) and the weekend box. OK hands the chosen values to the listener's onSet, cancel calls
 * onCancel.
 */
public class DateAndTimePicker {

	/**
	 * Receives the picked date and time. monthNumber is Calendar's 0-based month and
	 * weekDayShortName Calendar's DAY_OF_WEEK (SUNDAY is 1). sel is the repeat choice.
	 * turnOffWeekends is the weekend box, passed as the note's weekend flag: the alarm receiver
	 * sends on every day when it is true and skips the weekend days when it is false.
	 */
	public interface ICustomDateTimeListener {
		public void onSet(Dialog dialog, Calendar calendarSelected,
				Date dateSelected, int year, String monthFullName,
				String monthShortName, int monthNumber, int date,
				String weekDayFullName, int weekDayShortName,
				int hour24, int hour12, int min, int sec,
				String AM_PM, int sel, boolean turnOffWeekends);

		public void onCancel();
	}

	private ICustomDateTimeListener listener;
	private AlertDialog dialog;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private Spinner repeatSpinner;
	private CheckBox weekendBox;

	public DateAndTimePicker(Activity act, ICustomDateTimeListener customDateTimeListener) {
		listener = customDateTimeListener;

		LinearLayout layout = new LinearLayout(act);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 10, 10, 10);

		datePicker = new DatePicker(act);
		timePicker = new TimePicker(act);
		repeatSpinner = new Spinner(act);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(act,
				R.array.DATE_TIME_REPEAT_CHOICES, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		repeatSpinner.setAdapter(adapter);
		weekendBox = new CheckBox(act);
		weekendBox.setText(R.string.DATE_TIME_WEEKENDS);
		// Checked matches a new note's weekend flag, which is true.
		weekendBox.setChecked(true);

		layout.addView(datePicker);
		layout.addView(timePicker);
		layout.addView(repeatSpinner);
		layout.addView(weekendBox);
		ScrollView scroll = new ScrollView(act);
		scroll.addView(layout);

		dialog = new AlertDialog.Builder(act)
				.setView(scroll)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						onSetClicked();
					}
				})
				.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						listener.onCancel();
					}
				})
				.create();
	}

	@SuppressLint("SimpleDateFormat")
	@SuppressWarnings("deprecation")
	private void onSetClicked() {
		datePicker.clearFocus();
		timePicker.clearFocus();
		Calendar c = Calendar.getInstance();
		c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
		c.set(Calendar.MILLISECOND, 0);
		Date d = c.getTime();
		int hour12 = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
		listener.onSet(dialog, c, d, c.get(Calendar.YEAR),
				new SimpleDateFormat("MMMM").format(d), new SimpleDateFormat("MMM").format(d),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
				new SimpleDateFormat("EEEE").format(d), c.get(Calendar.DAY_OF_WEEK),
				c.get(Calendar.HOUR_OF_DAY), hour12, c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
				c.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM",
				repeatSpinner.getSelectedItemPosition(), weekendBox.isChecked());
	}

	public void set24HourFormat(boolean is24HourFormat) {
		timePicker.setIs24HourView(is24HourFormat);
	}

	/**
	 * Sets both pickers to the given date and time.
	 */
	@SuppressWarnings("deprecation")
	public void setDate(Calendar calendar) {
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	public void showDialog() {
		dialog.show();
	}
}
