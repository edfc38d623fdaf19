/*
 * Tells the user when a note's reminder fires and lets them cancel it. onCreateDialog formats the
 * alarm time into the message. The cancel button removes the alarm through
 * AlarmManagerBroadcastReceiver and redraws the note list of the host RollNoteActivity so its rows
 * reflect the change.
 */
package com.gallelor.qwicknote.customviews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;

import com.gallelor.qwicknote.AlarmManagerBroadcastReceiver;
import com.gallelor.qwicknote.NoteReminderService;
import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.RollNoteActivity;
import com.gallelor.qwicknote.model.NoteEntry;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmInfoDialog extends DialogFragment {
	public static String TAG = "list";
	private Activity act;
	private static String ARG_TITLE = "title";
	private NoteEntry entry; 

/**
 * entry and act are held in fields rather than arguments, so only the dialog built here has them.
 * One the system recreates (e.g. turned) takes act from its host and, having no entry, closes.
 */
public void show(FragmentActivity activity, String title, NoteEntry entry)
{
	AlarmInfoDialog dialog = new AlarmInfoDialog();
	dialog.entry = entry;
	dialog.act = activity;
	Bundle args = new Bundle();
	args.putString(ARG_TITLE, title);
	dialog.setArguments(args);
	dialog.setStyle(R.style.DialogStyleLight_Custom, R.style.wtg_app_style);
	dialog.show(activity.getSupportFragmentManager(), TAG);
}
 
@Override
public void onActivityCreated(Bundle savedInstanceState) {
super.onActivityCreated(savedInstanceState);
	DisplayMetrics metrics = new DisplayMetrics(); 
	act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	int width = metrics.widthPixels;
	int height = metrics.heightPixels;
	
	 getDialog().getWindow().setGravity(Gravity.CENTER);
	 // The window is 80% of screen width and 50% of height; for example, 720x1280 gives 576x640.
	 getDialog().getWindow().setLayout(width*80/100, height*50/100);
	
}

@Override
@SuppressLint("SimpleDateFormat")
public Dialog onCreateDialog(Bundle savedInstanceState) 
{
	act = getActivity();
	// Returning the base Dialog after dismiss keeps the fragment from building a message out of a
	// missing entry.
	if (entry == null) {
		dismiss();
		return super.onCreateDialog(savedInstanceState);
	}
	// The pattern gives the month abbreviation, a two-digit day, the year and 24-hour time; the
	// default locale supplies the month name.
	SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm");
	Date resultdate = new Date(entry.getAlarmTimeInMillis());
	String date = sdf.format(resultdate);
	// When the entry has a non-empty hour-minute value, the shown time is now plus
	// NoteReminderService.getRepeatingAlarmTime instead of the stored alarm time, and the string
	// formatted just above is replaced.
	if(entry.getHourMin() != null && entry.getHourMin().length() > 0)resultdate = new Date(System.currentTimeMillis() + NoteReminderService.getRepeatingAlarmTime(entry));
	date = sdf.format(resultdate);
	
	
	AlertDialog.Builder builder = new AlertDialog.Builder(act);
			// Set the dialog title
	return builder.setTitle(getTitle())
			
			.setMessage(act.getResources().getString(R.string.ALARM_DESC) + date)
			
			// Set the action buttons
			.setNegativeButton(act.getResources().getString(R.string.ALARM_CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                	// A fresh receiver instance is used only to call CancelAlarm with the same
                	// entry; invalidateViews then redraws the visible rows.
                	AlarmManagerBroadcastReceiver alarmReceiver = new AlarmManagerBroadcastReceiver();
        			alarmReceiver.CancelAlarm(getActivity(), entry);
        			((RollNoteActivity)act).getNoteFragment().getEntryListView().invalidateViews();
                	AlarmInfoDialog.this.dismiss();
                }
            })
            .setPositiveButton("OK",  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                	AlarmInfoDialog.this.dismiss();
                }
            })            
            
       .create();        
}
 
 private String getTitle() {
		return getArguments().getString(ARG_TITLE);
	}  
}
